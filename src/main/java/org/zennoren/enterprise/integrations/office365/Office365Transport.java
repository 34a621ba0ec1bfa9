/*
 * Reads Office 365 audit records into an input. Each poll builds a client for the configured
 * endpoint, tenant and app, and starts any chosen content type whose subscription is not enabled.
 * It then lists the content blobs available for each time window, fetches each blob's records and
 * hands every record to the input as one raw message. Progress is an O365Checkpoints map from API
 * name to the end of the last finished window, saved after every window.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.enterprise.integrations.office365.external.O365Client;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.ContentRecord;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;

/**
 * Each poll starts the subscriptions of the chosen content types that are not enabled yet, then
 * reads each content type from its checkpoint (at first, from one day back) to now in windows of at
 * most 24 hours, starting no more than 7 days back, as the API allows.
 */
public class Office365Transport extends PollingTransport {
    public static final String CK_TENANT_ID = "tenant_id";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    static final String CK_ENDPOINT = "endpoint";
    static final String CK_CONTENT_TYPES = "content_types";
    /**
     * The API names of all content types joined in enum order. It is both the form's default and
     * the value used when the setting is unset, so such an input reads every type.
     */
    private static final String ALL_CONTENT_TYPES = Arrays.stream(O365ContentType.values())
            .map(O365ContentType::apiString).collect(Collectors.joining(","));

    private final O365ClientFactory clientFactory;

    @Inject
    public Office365Transport(@Assisted Configuration configuration,
                              @Named("O365 Executor") ScheduledExecutorService executor,
                              O365ClientFactory clientFactory,
                              ObjectMapper objectMapper,
                              EncryptedValueService encryptedValueService,
                              InputStatusService inputStatusService) {
        super(configuration, executor, objectMapper, encryptedValueService, inputStatusService);
        this.clientFactory = clientFactory;
    }

    @Override
    protected void poll(MessageInput input) throws Exception {
        // valueOf throws for an endpoint name outside O365Endpoints, which fails the poll; the
        // client secret is decrypted again on every poll.
        final O365Client client = clientFactory.getClient(O365Endpoints.valueOf(configuration.getString(CK_ENDPOINT, O365Endpoints.ENTERPRISE.name())),
                configuration.getString(CK_TENANT_ID), configuration.getString(CK_CLIENT_ID), secret(CK_CLIENT_SECRET), false);
        final Set<String> enabled = client.getSubscriptions().stream()
                .filter(subscription -> "enabled".equals(subscription.status()))
                .map(Subscription::contentType)
                .collect(Collectors.toSet());
        // Copied into a mutable map because each finished window updates it; with no checkpoint,
        // every type starts from the default below.
        final Map<String, DateTime> readUntil = new HashMap<>(checkpoint(input, O365Checkpoints.class)
                .map(O365Checkpoints::readUntil).orElse(ImmutableMap.of()));
        final DateTime now = DateTime.now(DateTimeZone.UTC).withMillisOfSecond(0);
        // Names are trimmed and empty entries dropped, so "Audit.Exchange, ,DLP.All" picks two
        // types. Names that match no content type are ignored, and types are read in enum order
        // whatever the setting's order.
        final List<String> chosen = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(configuration.getString(CK_CONTENT_TYPES, ALL_CONTENT_TYPES));
        for (O365ContentType contentType : O365ContentType.values()) {
            if (!chosen.contains(contentType.apiString())) {
                continue;
            }
            if (!enabled.contains(contentType.apiString())) {
                client.startSubscription(contentType);
            }
            DateTime start = readUntil.getOrDefault(contentType.apiString(), now.minusDays(1)).withZone(DateTimeZone.UTC);
            // A start more than 7 days back moves to 7 days back plus one minute: with now at
            // 12:00:00, a checkpoint ten days old becomes 12:01:00 seven days ago.
            start = start.isBefore(now.minusDays(7)) ? now.minusDays(7).plusMinutes(1) : start;
            // Windows last at most one day and the last one ends at now. Example: a checkpoint at
            // 08:00:00 three days back and now at 10:00:00 give windows ending at 08:00 two days
            // back, 08:00 yesterday, 08:00 today and 10:00 today. A start equal to now reads
            // nothing.
            while (start.isBefore(now)) {
                final DateTime end = start.plusDays(1).isBefore(now) ? start.plusDays(1) : now;
                for (ContentRecord content : client.listAvailableContent(contentType, start, end)) {
                    for (JsonNode record : client.fetchContent(content.contentId())) {
                        handOver(input, record);
                    }
                }
                // Saved after every window, so a failed poll resumes at the last finished window;
                // records of a window that failed part way are handed over again on the next poll.
                readUntil.put(contentType.apiString(), end);
                saveCheckpoint(input, O365Checkpoints.create(readUntil));
                start = end;
            }
        }
    }

    /**
     * The Microsoft app fields, which the Azure input asks for too.
     */
    public static void addAppFields(ConfigurationRequest request) {
        request.addField(new TextField(CK_TENANT_ID, "Directory (tenant) ID", "", "The tenant of the app"));
        request.addField(new TextField(CK_CLIENT_ID, "Application (client) ID", "", "The app registered for the tenant"));
        // The value stored under this key is what secret() in PollingTransport converts to an
        // encrypted value and decrypts.
        request.addField(new TextField(CK_CLIENT_SECRET, "Client Secret", "", "A secret of the app (kept encrypted)",
                ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<Office365Transport> {
        @Override
        Office365Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            addAppFields(request);
            // Offers the O365Endpoints names as both value and label, the same names poll parses
            // with valueOf.
            request.addField(new DropdownField(CK_ENDPOINT, "Endpoint", O365Endpoints.ENTERPRISE.name(),
                    Arrays.stream(O365Endpoints.values()).collect(Collectors.toMap(Enum::name, Enum::name)),
                    "The Management API host of the tenant", ConfigurationField.Optional.NOT_OPTIONAL));
            request.addField(new TextField(CK_CONTENT_TYPES, "Content Types", ALL_CONTENT_TYPES, "Comma-separated content types to read"));
            request.addField(pollingIntervalField());
            return request;
        }
    }
}
