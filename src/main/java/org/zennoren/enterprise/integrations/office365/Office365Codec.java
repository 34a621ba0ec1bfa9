/*
 * Decodes one Office 365 audit record from JSON into a message. The summary reads "Workload:
 * [Operation] UserId", the source is fixed, and the timestamp comes from CreationTime. The input
 * id is taken from the raw message's first source node. After that, every non-null property is
 * added as a field.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Decodes one Office 365 audit record. Every top-level property becomes an "o365_" field in snake
 * case (ClientIP gives o365_client_ip); objects and arrays are kept as their JSON text.
 */
public class Office365Codec extends AbstractCodec {
    public static final String NAME = "Office365Codec";
    private static final String SOURCE = "Office 365";

    private final ObjectMapper objectMapper;

    @Inject
    public Office365Codec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(configuration);
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        final JsonNode record;
        try {
            record = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            // A payload that is not JSON fails decoding with a RuntimeException carrying the parse
            // error.
            throw new RuntimeException("Could not deserialize Office 365 audit record.", e);
        }
        // CreationTime is UTC and written without an offset.
        final Message message = new Message(String.format(Locale.ROOT, "%s: [%s] %s", record.path("Workload").asText(),
                record.path("Operation").asText(), record.path("UserId").asText()),
                SOURCE, new DateTime(record.path("CreationTime").asText(), DateTimeZone.UTC));
        // The first source node names the input that received the raw message, and its id is set
        // on the message.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        record.fields().forEachRemaining(property -> {
            final JsonNode value = property.getValue();
            // JSON nulls are skipped, so a null property adds no field.
            if (!value.isNull()) {
                // The regex inserts an underscore between a lowercase letter or digit and the
                // uppercase letter after it, then lowercases the result: ClientIP gives client_ip,
                // and UserID gives user_id because a run of capitals stays together. Text, numbers
                // and booleans are stored as text, so 42 becomes "42".
                message.addField("o365_" + property.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT),
                        value.isContainerNode() ? value.toString() : value.asText());
            }
        });
        return message;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<Office365Codec> {
        @Override
        Office365Codec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
