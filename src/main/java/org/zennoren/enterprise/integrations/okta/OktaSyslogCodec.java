/*
 * Turns each raw message, one Okta System Log event as JSON bytes, into a message with source
 * Okta. Scalar values found at the JSON Pointers in FIELDS become string fields. When the event
 * has targets, each TARGET_FIELDS entry becomes a list with one value per target, in target order.
 */
package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/**
 * Decodes one Okta System Log event: its displayMessage (or else its eventType) as the message, its
 * published time as the timestamp, and the event, actor, client and outcome values and the targets
 * (one list a target property) as okta_ fields.
 */
public class OktaSyslogCodec extends AbstractCodec {
    public static final String NAME = "OktaSyslogCodec";
    private static final String SOURCE = "Okta";
    /**
     * Field name to JSON Pointer; a pointer that reaches a missing node, an object, an array or
     * null adds no field, so only present scalars appear.
     */
    private static final Map<String, String> FIELDS = ImmutableMap.<String, String>builder()
            .put("okta_event_uuid", "/uuid")
            .put("okta_event_type", "/eventType")
            .put("okta_severity", "/severity")
            .put("okta_actor_id", "/actor/id")
            .put("okta_actor_type", "/actor/type")
            .put("okta_actor_alternate_id", "/actor/alternateId")
            .put("okta_actor_display_name", "/actor/displayName")
            .put("okta_client_ip", "/client/ipAddress")
            .put("okta_client_user_agent", "/client/userAgent/rawUserAgent")
            .put("okta_client_os", "/client/userAgent/os")
            .put("okta_client_browser", "/client/userAgent/browser")
            .put("okta_client_device", "/client/device")
            .put("okta_client_zone", "/client/zone")
            .put("okta_client_city", "/client/geographicalContext/city")
            .put("okta_client_country", "/client/geographicalContext/country")
            .put("okta_outcome_result", "/outcome/result")
            .put("okta_outcome_reason", "/outcome/reason")
            .build();
    /**
     * Field name to a property read from each element of the target array.
     */
    private static final Map<String, String> TARGET_FIELDS = ImmutableMap.of(
            "okta_target_ids", "id",
            "okta_target_types", "type",
            "okta_target_alternate_ids", "alternateId",
            "okta_target_display_names", "displayName");

    private final ObjectMapper objectMapper;

    @Inject
    public OktaSyslogCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(configuration);
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        final JsonNode event;
        try {
            event = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            // Unparsable bytes fail this message with an unchecked exception.
            throw new RuntimeException("Could not deserialize Okta log event.", e);
        }
        // asText with a default falls back to eventType when displayMessage is missing or null.
        // The published time is parsed as ISO 8601, so an event without it fails with an
        // IllegalArgumentException.
        final Message message = new Message(event.path("displayMessage").asText(event.path("eventType").asText()),
                SOURCE, DateTime.parse(event.path("published").asText()));
        // The input id comes from the first source node recorded on the raw message; a raw message
        // with no source node fails here with an index exception.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        FIELDS.forEach((field, pointer) -> {
            final JsonNode value = event.at(pointer);
            // isNull is checked because a JSON null counts as a value node; numbers and booleans
            // are stored as their text.
            if (value.isValueNode() && !value.isNull()) {
                message.addField(field, value.asText());
            }
        });
        // Example: targets [{id: a, type: User}, {id: b}] give okta_target_ids [a, b] and
        // okta_target_types [User, ""], since a missing property reads as an empty string; each
        // list has one entry per target.
        if (event.path("target").size() > 0) {
            TARGET_FIELDS.forEach((field, property) -> {
                final List<String> values = new ArrayList<>();
                event.path("target").forEach(target -> values.add(target.path(property).asText()));
                message.addField(field, values);
            });
        }
        return message;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<OktaSyslogCodec> {
        @Override
        OktaSyslogCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
