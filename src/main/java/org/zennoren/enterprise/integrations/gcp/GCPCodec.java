/*
 * Turns one BigQuery row of a Cloud Logging entry, received as JSON bytes, into a host Message.
 * decode() parses the payload, takes the log type from the end of logName, and branches on whether
 * protopayload_auditlog exists. Audit rows yield caller and method fields; other rows yield
 * connection fields and then, depending on jsonPayload.disposition, firewall or flow fields.
 * Factory and Config let the host create the codec by injection with no settings of its own.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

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
 * Decodes one Cloud Logging entry as its BigQuery sink stores it: an audit log entry (its
 * protopayload_auditlog) or a firewall or VPC flow log entry (its jsonPayload).
 */
public class GCPCodec extends AbstractCodec {
    public static final String NAME = "GCPCodec";

    private final ObjectMapper objectMapper;

    @Inject
    public GCPCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(configuration);
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        // The payload is parsed into a tree; JsonNode.path() then gives a missing node instead of
        // null, so absent keys fall back to the asText and asInt defaults.
        final JsonNode entry;
        try {
            entry = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            // A payload that is not JSON fails the whole message instead of returning null.
            throw new RuntimeException("Could not deserialize GCP log event.", e);
        }
        // "projects/p/logs/cloudaudit.googleapis.com%2Factivity" -> "activity"
        final String logType = entry.path("logName").asText("").replaceFirst(".*(%2F|/)", "");
        final JsonNode audit = entry.path("protopayload_auditlog");
        final JsonNode connection = entry.path("jsonPayload").path("connection");
        // Built for every row; for an audit row the connection node is missing and this string is
        // just ": -> :", which the summary below does not use.
        final String flow = connection.path("src_ip").asText("") + ":" + connection.path("src_port").asText("") + " -> "
                + connection.path("dest_ip").asText("") + ":" + connection.path("dest_port").asText("");
        final String summary = audit.isMissingNode()
                ? flow + (entry.path("jsonPayload").has("disposition") ? " " + entry.path("jsonPayload").path("disposition").asText("") : "")
                : audit.path("methodName").asText("") + " by " + audit.path("authenticationInfo").path("principalEmail").asText("");
        // The message text is "GCP <type>: [<summary>] ", the source is the resource's project_id
        // label or "Google Cloud", and the timestamp is parsed from the row's timestamp text in
        // UTC.
        final Message message = new Message("GCP " + logType + ": [" + summary + "] ",
                entry.path("resource").path("labels").path("project_id").asText("Google Cloud"),
                new DateTime(entry.path("timestamp").asText(), DateTimeZone.UTC));
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);

        message.addField("gcp_log_type", logType);
        message.addField("gcp_log_name", entry.path("logName").asText(""));
        message.addField("gcp_resource_type", entry.path("resource").path("type").asText(""));
        message.addField("gcp_severity", entry.path("severity").asText(""));
        message.addField("gcp_insert_id", entry.path("insertId").asText(""));
        // Uses the same test as the summary, so the fields always match the summary's kind.
        if (audit.isMissingNode()) {
            final JsonNode payload = entry.path("jsonPayload");
            message.addField("source_ip", connection.path("src_ip").asText(""));
            // asInt() and asLong() give 0 when the key is missing, and they parse numeric text
            // such as "443".
            message.addField("source_port", connection.path("src_port").asInt());
            message.addField("destination_ip", connection.path("dest_ip").asText(""));
            message.addField("destination_port", connection.path("dest_port").asInt());
            message.addField("network_iana_number", connection.path("protocol").asInt());
            // Rows with a disposition are treated as firewall rows, and the rest as VPC flow rows
            // with byte and packet counts.
            if (payload.has("disposition")) {
                message.addField("vendor_event_outcome", payload.path("disposition").asText(""));
                message.addField("gcp_firewall_rule", payload.path("rule_details").path("reference").asText(""));
                message.addField("gcp_firewall_direction", payload.path("rule_details").path("direction").asText(""));
            } else {
                message.addField("source_bytes_sent", payload.path("bytes_sent").asLong());
                message.addField("source_packets_sent", payload.path("packets_sent").asLong());
                message.addField("gcp_flow_reporter", payload.path("reporter").asText(""));
            }
        } else {
            message.addField("vendor_event_action", audit.path("methodName").asText(""));
            message.addField("gcp_service_name", audit.path("serviceName").asText(""));
            message.addField("gcp_resource_name", audit.path("resourceName").asText(""));
            message.addField("user_email", audit.path("authenticationInfo").path("principalEmail").asText(""));
            message.addField("source_ip", audit.path("requestMetadata").path("callerIp").asText(""));
            message.addField("http_user_agent", audit.path("requestMetadata").path("callerSuppliedUserAgent").asText(""));
            message.addField("gcp_status_code", audit.path("status").path("code").asInt());
        }
        return message;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<GCPCodec> {
        @Override
        GCPCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
