/*
 * Decodes one Gmail log event, given as a JSON payload, into a Graylog Message. decode parses the
 * payload and hands it to constructMessage, which builds the message text from the subject, takes
 * the timestamp from event_info.timestamp_usec and then lets parseFields copy connection, message,
 * source, destination and attachment details into flat fields. getString reads the text fields so
 * that absent or null keys become empty strings instead of failing.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.util.Lists;
import com.google.api.client.util.Strings;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmailCodec extends AbstractCodec {

    private static final Logger LOG = LoggerFactory.getLogger(GmailCodec.class);

    public static final String NAME = "GmailCodec";

    private final ObjectMapper objectMapper;

    private static final String GOOGLE_MAIL_IDENTIFIER = "Google Mail";
    private static final String OPEN_DELIMITER = ": [";
    private static final String CLOSE_DELIMITER = "] ";

    @Inject
    protected GmailCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(configuration);
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {

        try {
            LOG.debug("Attempting to decode Gmail log events.");
            // Malformed JSON throws IOException, which is rethrown as a RuntimeException, so a bad
            // payload fails with an exception rather than returning null.
            final JsonNode jsonNode = objectMapper.readTree(rawMessage.getPayload());

            return constructMessage(rawMessage, jsonNode);
        } catch (IOException | ParseException e) {
            throw new RuntimeException("Could not deserialize Gmail log event.", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Guice builds a codec through this factory for each input's configuration.
     */
    @FactoryClass
    public interface Factory extends Codec.Factory<GmailCodec> {
        @Override
        GmailCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The codec asks for no settings, so the request is empty.
            return new ConfigurationRequest();
        }
    }

    private Message constructMessage(RawMessage rawMessage, JsonNode jsonNode) throws IOException, ParseException {

        final String summaryText = getSummaryText(jsonNode);

        JsonNode eventInfo = jsonNode.path("event_info");
        final DateTime creationTime = getTime(eventInfo);

        // Message text comes from getSummaryText, and the source is fixed as "Google Mail" for
        // every event.
        final Message message = new Message(summaryText, GOOGLE_MAIL_IDENTIFIER, creationTime);
        // Requires at least one source node on the raw message; the first node's input id becomes
        // the source input.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);

        parseFields(jsonNode, message);

        return message;
    }

    private String getSummaryText(final JsonNode jsonNode) {

        final StringBuilder summaryText = new StringBuilder();

        JsonNode messageInfo = jsonNode.path("message_info");
        // With subject "Hello" the text is "Google Mail: [Hello] ", trailing space included; with
        // no subject it becomes "Google Mail: [] ".
        summaryText.append(GOOGLE_MAIL_IDENTIFIER)
                .append(OPEN_DELIMITER + getString(messageInfo, "subject") + CLOSE_DELIMITER);

        return summaryText.toString();
    }

    private void parseFields(final JsonNode jsonNode, final Message message) throws IOException {
        JsonNode eventInfo = jsonNode.path("event_info");
        JsonNode messageInfo = jsonNode.path("message_info");
        // path on a missing parent yields a missing node rather than null, so these chained
        // lookups do not throw even when message_info is absent.
        JsonNode attachment = messageInfo.path("attachment");
        JsonNode connectionInfo = messageInfo.path("connection_info");

        List<String> destinationUser = new ArrayList<>();
        // Microseconds to milliseconds by integer division, e.g. 2,500 becomes 2; an absent value
        // gives 0.
        long eventDuration = eventInfo.path("elapsed_time_usec").asLong() / 1000;
        message.addField("event_duration", eventDuration);


        // Same instant as the message timestamp, stored again as a field.
        message.addField("TIME", getTime(eventInfo));
        message.addField("gmail_action_type", getString(messageInfo, "action_type"));
        message.addField("gmail_authenticated_domains", getString(connectionInfo, "authenticated_domain"));
        message.addField("source_zone", getString(connectionInfo, "client_host_zone"));
        message.addField("source_ip", getString(connectionInfo, "client_ip"));
        message.addField("gmail_dkim_pass", getString(connectionInfo, "dkim_pass"));
        message.addField("gmail_dmarc_pass", getString(connectionInfo, "dmarc_pass"));
        message.addField("gmail_dmarc_domain", getString(connectionInfo, "dmarc_domain"));
        message.addField("source_geo_city", getString(connectionInfo, "ip_geo_city"));
        message.addField("source_geo_country_name", getString(connectionInfo, "ip_geo_country"));
        message.addField("gmail_is_internal", getString(connectionInfo, "is_internal"));
        message.addField("gmail_infra_domain", getString(connectionInfo, "is_infra_domain"));
        message.addField("gmail_smtp_in_ip", getString(connectionInfo, "smtp_in_connect_ip"));
        message.addField("gmail_smtp_out_ip", getString(connectionInfo, "smtp_out_connect_ip"));
        message.addField("gmail_smtp_out_remote_host", getString(connectionInfo, "smtp_out_remote_host"));
        message.addField("gmail_smtp_reply_code", getString(connectionInfo, "smtp_reply_code"));
        message.addField("gmail_smtp_resp_reason", getString(connectionInfo, "smtp_response_reason"));
        message.addField("gmail_tls_cipher", getString(connectionInfo, "smtp_tls_cipher"));
        message.addField("gmail_tls_state", getString(connectionInfo, "smtp_tls_state"));
        message.addField("gmail_tls_version", getString(connectionInfo, "smtp_tls_version"));
        message.addField("gmail_smtp_user_agent_ip", getString(connectionInfo, "smtp_user_agent_ip"));
        message.addField("gmail_spf_pass", getString(connectionInfo, "spf_pass"));
        message.addField("gmail_tls_required_but_unavailable", getString(connectionInfo, "tls_required_but_unavailable"));
        message.addField("vendor_event_description", getString(messageInfo, "description"));
        message.addField("gmail_destination_info", getString(messageInfo, "destination"));
        JsonNode destination = messageInfo.path("destination");
        // Each destination entry adds its address, or "" when it has none; a missing destination
        // leaves the list empty.
        Iterator<JsonNode> elements = destination.elements();
        while (elements.hasNext()) {
            String address = getString(elements.next(), "address");
            destinationUser.add(address);
        }
        message.addField("DESTINATION_USER_EMAIL", destinationUser);

        List<String> attachmentHashes = Lists.newArrayList();
        // Hashes are kept in attachment order; threat_detected is added, set to true, only when
        // some attachment names a malware family, and is otherwise absent from the message.
        elements = attachment.elements();
        while (elements.hasNext()) {
            final JsonNode currNode = elements.next();
            attachmentHashes.add(getString(currNode, "sha256"));
            // getString never returns null, so this test is in effect a check for an empty string.
            if (!Strings.isNullOrEmpty(getString(currNode, "malware_family"))) {
                message.addField("threat_detected", true);
            }
        }
        message.addField("hash_sha256", attachmentHashes);

        message.addField("gmail_smime_content_type", getString(messageInfo, "smime_content_type"));
        message.addField("gmail_smime_encrypt_message", getString(messageInfo, "smime_encrypt_message"));
        message.addField("gmail_smime_extraction_sucess", getString(messageInfo, "smime_extraction_success"));
        message.addField("gmai_smime_packaging_success", getString(messageInfo, "smime_packaging_success"));
        message.addField("gmail_smime_sign_message", getString(messageInfo, "smime_sign_message"));
        message.addField("EMAIL_RELAY_ERROR", getString(messageInfo, "smtp_relay_error"));
        message.addField("gmail_flattened_destinations", getString(messageInfo, "flattened_destinations"));
        message.addField("gmail_flattened_triggered_rules", getString(messageInfo, "flattened_triggered_rule_info"));
        message.addField("gmail_policy_rules_evaluated", getString(messageInfo, "is_policy_check_for_sender"));
        message.addField("gmail_is_spam", getString(messageInfo, "is_spam"));
        message.addField("gmail_link_domains", getString(messageInfo, "link_domain"));
        message.addField("gmail_attachment_count", getString(messageInfo, "num_message_attachments"));
        message.addField("source_bytes_sent", getString(messageInfo, "payload_size"));
        message.addField("email_message_id", getString(messageInfo, "rfc2822_message_id"));
        JsonNode source = messageInfo.path("source");
        // The source address fills user_name, separate from the From header fields that follow.
        message.addField("user_name", getString(source, "address"));
        message.addField("gmail_from_address", getString(source, "from_header_address"));
        message.addField("gmail_from_displayname", getString(source, "from_header_displayname"));
        message.addField("gmail_source_selector", getString(source, "selector"));
        message.addField("gmail_source_service", getString(source, "service"));
        message.addField("gmail_spam_info", getString(messageInfo, "spam_info"));
        message.addField("gmail_policy_log_info", getString(messageInfo, "structured_policy_log_info"));
        message.addField("email_subject", getString(messageInfo, "subject"));
        message.addField("gmail_triggered_rule_info", getString(messageInfo, "triggered_rule_info"));

    }

    // Checks the json node for the key and returns value if present else returns empty string.
    private String getString(JsonNode jsonNode, String key) {
        // A JSON null gives "" here, and a missing key also yields "" because asText of a missing
        // node is empty; numbers and booleans come back as their literal text, e.g. true becomes
        // "true".
        return jsonNode.path(key).isNull() ? "" : jsonNode.path(key).asText();
    }

    private DateTime getTime(JsonNode jsonNode) {
        // A missing timestamp_usec reads as 0, placing the event at the Unix epoch; e.g. 1,700,000
        // µs converts to 1,700 ms, with any sub-millisecond part dropped.
        final long timestamp = jsonNode.path("timestamp_usec").asLong();
        final long millis = TimeUnit.MILLISECONDS.convert(timestamp, TimeUnit.MICROSECONDS);
        return new DateTime(millis, DateTimeZone.UTC);
    }
}
