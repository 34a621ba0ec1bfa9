/*
 * Parses the raw payload as a JSON tree and builds one message from it. The same ObjectMapper also
 * converts each additional field to a plain Java value. A payload that is not JSON fails decoding
 * with an exception rather than a null result.
 */
package org.zennoren.enterprise.integrations.inputs.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Decodes a GELF JSON payload: host, short_message and timestamp (seconds) make the message,
 * full_message and level are kept, and each additional "_name" field becomes field "name".
 */
public class ForwarderGelfCodec extends AbstractCodec {
    public static final String NAME = "forwarder-gelf";
    private final ObjectMapper objectMapper;

    @Inject
    public ForwarderGelfCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(configuration);
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        final JsonNode gelf;
        try {
            gelf = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            // A parse failure is raised as IllegalArgumentException, with the parser's error as
            // its cause.
            throw new IllegalArgumentException("Could not parse GELF message.", e);
        }
        final JsonNode timestamp = gelf.path("timestamp");
        // GELF timestamps are seconds with a fraction. Multiplying by 1000 and casting drops
        // anything below a millisecond, so 1.5004 gives 1500 ms. A missing timestamp, or one that
        // is not a number such as a string, uses the current time.
        final DateTime time = timestamp.isNumber()
                ? new DateTime((long) (timestamp.asDouble() * 1000), DateTimeZone.UTC)
                : Tools.nowUTC();
        final Message message = new Message(gelf.path("short_message").asText(), gelf.path("host").asText(), time);
        if (gelf.has("full_message")) {
            message.addField("full_message", gelf.get("full_message").asText());
        }
        if (gelf.has("level")) {
            // level is read with asLong, so a numeric level such as 3 is stored as a long.
            message.addField("level", gelf.get("level").asLong());
        }
        gelf.fields().forEachRemaining(field -> {
            // "_id" is skipped. Every other underscore field, such as "_user", becomes "user", and
            // convertValue turns nested objects and arrays into maps and lists.
            if (field.getKey().startsWith("_") && !field.getKey().equals("_id")) {
                message.addField(field.getKey().substring(1), objectMapper.convertValue(field.getValue(), Object.class));
            }
        });
        return message;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<ForwarderGelfCodec> {
        @Override
        ForwarderGelfCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
