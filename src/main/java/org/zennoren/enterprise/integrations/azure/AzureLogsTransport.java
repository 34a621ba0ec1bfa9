/*
 * Polling transport for a subscription's activity log, built on PollingTransport's inherited
 * helpers for checkpoints, decrypted secrets, handing events to the input and the polling interval
 * field. Each poll reads the app credentials through the Office 365 transport's config keys and
 * fetches events through AzureLogsClient. It passes every event on and only then stores the new
 * checkpoint.
 */
package org.zennoren.enterprise.integrations.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.enterprise.integrations.azure.external.AzureLogsClient;
import org.zennoren.enterprise.integrations.office365.PollingTransport;

import static org.zennoren.enterprise.integrations.office365.Office365Transport.CK_CLIENT_ID;
import static org.zennoren.enterprise.integrations.office365.Office365Transport.CK_CLIENT_SECRET;
import static org.zennoren.enterprise.integrations.office365.Office365Transport.CK_TENANT_ID;
import static org.zennoren.enterprise.integrations.office365.Office365Transport.addAppFields;

/**
 * Each poll reads the subscription's activity log from the checkpoint (at first, from one day back)
 * to the poll's start, then moves the checkpoint there.
 */
public class AzureLogsTransport extends PollingTransport {
    /**
     * Config key of the subscription to read. The tenant, client id and secret keys are imported
     * from the Office 365 transport.
     */
    static final String CK_SUBSCRIPTION_ID = "subscription_id";

    private final AzureLogsClient client;

    @Inject
    public AzureLogsTransport(@Assisted Configuration configuration,
                              @Named("AzureLogs Executor") ScheduledExecutorService executor,
                              AzureLogsClient client,
                              ObjectMapper objectMapper,
                              EncryptedValueService encryptedValueService,
                              InputStatusService inputStatusService) {
        super(configuration, executor, objectMapper, encryptedValueService, inputStatusService);
        this.client = client;
    }

    @Override
    protected void poll(MessageInput input) throws Exception {
        // now is read once, so the same instant bounds this fetch and becomes the next checkpoint.
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // With no stored checkpoint and a poll at time T, the window runs from T minus one day.
        // Later polls start at the saved read_until.
        final DateTime from = checkpoint(input, AzureLogsCheckpoints.class).map(AzureLogsCheckpoints::readUntil).orElse(now.minusDays(1));
        // The end is now minus 1 ms because the client's filter includes both bounds. Since the
        // checkpoint becomes now, an event stamped exactly at now is read by the next poll and not
        // twice. The start is shifted to UTC so both formatted bounds carry the same zone.
        for (JsonNode event : client.fetchEvents(configuration.getString(CK_TENANT_ID), configuration.getString(CK_CLIENT_ID),
                secret(CK_CLIENT_SECRET), configuration.getString(CK_SUBSCRIPTION_ID), from.withZone(DateTimeZone.UTC), now.minusMillis(1))) {
            handOver(input, event);
        }
        // Saved only after every event was handed over. If the fetch or a handover throws, the old
        // checkpoint stays and the same window is read again next time, so events may repeat but
        // are not skipped.
        saveCheckpoint(input, AzureLogsCheckpoints.create(now));
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<AzureLogsTransport> {
        @Override
        AzureLogsTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            // Reuses the Office 365 transport's app fields, whose keys poll reads as the tenant,
            // client id and client secret.
            addAppFields(request);
            request.addField(new TextField(CK_SUBSCRIPTION_ID, "Subscription ID", "", "The subscription whose activity log is read"));
            request.addField(pollingIntervalField());
            return request;
        }
    }
}
