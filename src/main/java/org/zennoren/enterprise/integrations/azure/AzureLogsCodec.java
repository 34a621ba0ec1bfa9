/*
 * Turns one raw payload, holding a single activity log event as JSON, into a Graylog message. The
 * payload is parsed into a tree, and fixed pointers supply the message text and timestamp. Each
 * entry of FIELDS then copies one scalar value into a message field. Instances come from the
 * assisted Factory, and Config adds nothing to the base codec options.
 */
package org.zennoren.enterprise.integrations.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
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
 * Decodes one activity log event: "operation: status" as the message, its eventTimestamp as the
 * timestamp and its main values as azure_ fields.
 */
public class AzureLogsCodec extends AbstractCodec {
    public static final String NAME = "AzureLogsCodec";
    private static final String SOURCE = "Azure";
    /**
     * Maps each message field to a JSON Pointer into the event. ImmutableMap keeps insertion
     * order, so fields are added in this order.
     */
    private static final Map<String, String> FIELDS = ImmutableMap.<String, String>builder()
            .put("azure_event_data_id", "/eventDataId")
            .put("azure_operation_name", "/operationName/value")
            .put("azure_category", "/category/value")
            .put("azure_level", "/level")
            .put("azure_status", "/status/value")
            .put("azure_sub_status", "/subStatus/value")
            .put("azure_caller", "/caller")
            .put("azure_client_ip", "/httpRequest/clientIpAddress")
            .put("azure_correlation_id", "/correlationId")
            .put("azure_resource_id", "/resourceId")
            .put("azure_resource_group", "/resourceGroupName")
            .put("azure_resource_provider", "/resourceProviderName/value")
            .put("azure_resource_type", "/resourceType/value")
            .put("azure_authorization_action", "/authorization/action")
            .put("azure_authorization_scope", "/authorization/scope")
            .put("azure_subscription_id", "/subscriptionId")
            .put("azure_tenant_id", "/tenantId")
            .build();

    private final ObjectMapper objectMapper;

    @Inject
    public AzureLogsCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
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
            // An unparseable payload is not dropped with a null return. It fails the decode with
            // an unchecked exception.
            throw new RuntimeException("Could not deserialize Azure activity log event.", e);
        }
        // The text prefers the localized operation name and falls back to the raw value, because
        // asText(default) on a missing node returns the default. For example, value
        // "Microsoft.Compute/virtualMachines/write" with no localizedValue and status "Succeeded"
        // gives "Microsoft.Compute/virtualMachines/write: Succeeded". A missing eventTimestamp
        // yields "", which DateTime.parse rejects with an exception.
        final Message message = new Message(event.at("/operationName/localizedValue").asText(event.at("/operationName/value").asText())
                + ": " + event.at("/status/value").asText(), SOURCE, DateTime.parse(event.path("eventTimestamp").asText()));
        // The input id is taken from the first source node recorded on the raw message.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        FIELDS.forEach((field, pointer) -> {
            final JsonNode value = event.at(pointer);
            // Only scalar values are copied, as text. Objects, arrays, JSON null and absent
            // pointers are skipped, because a missing node is not a value node. So an event
            // without httpRequest leaves azure_client_ip unset.
            if (value.isValueNode() && !value.isNull()) {
                message.addField(field, value.asText());
            }
        });
        return message;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<AzureLogsCodec> {
        @Override
        AzureLogsCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
