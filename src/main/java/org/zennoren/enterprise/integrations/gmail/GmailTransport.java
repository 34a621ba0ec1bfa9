/*
 * Polls the Gmail log dataset in BigQuery and hands each row to the input for GmailCodec to
 * decode. A GmailClient built from the project and key file lists the tables, fetches rows in a
 * time window and deletes old tables. The window runs from the saved GmailCheckpoint to a now
 * taken once per poll, and that now becomes the next checkpoint.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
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
import org.zennoren.enterprise.integrations.gmail.external.GmailClient;
import org.zennoren.enterprise.integrations.gmail.external.GmailClientFactory;
import org.zennoren.enterprise.integrations.office365.PollingTransport;

/**
 * Each poll reads the rows logged from the checkpoint (at first, one day back) to now from every
 * table of the project's Gmail log dataset, then deletes the tables the client counts as read.
 */
public class GmailTransport extends PollingTransport {
    public static final String NAME = "Gmail Log Events";
    public static final String CK_PROJECT_ID = "project_id";
    public static final String CK_KEY_PATH = "service_account_key_path";

    private final GmailClientFactory clientFactory;

    @Inject
    public GmailTransport(@Assisted Configuration configuration,
                          @Named("Gmail Executor") ScheduledExecutorService executor,
                          GmailClientFactory clientFactory,
                          ObjectMapper objectMapper,
                          EncryptedValueService encryptedValueService,
                          InputStatusService inputStatusService) {
        super(configuration, executor, objectMapper, encryptedValueService, inputStatusService);
        this.clientFactory = clientFactory;
    }

    @Override
    protected void poll(MessageInput input) throws Exception {
        final String projectId = configuration.getString(CK_PROJECT_ID);
        final GmailClient client = clientFactory.getClient(projectId, projectId, configuration.getString(CK_KEY_PATH));
        // Prepares the client's BigQuery access before any table is listed.
        client.provideBigQueryService();
        // Taken once, so the fetch bound, the deletion time and the saved checkpoint are the same
        // instant.
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // With no checkpoint, the first poll starts one day back; for example, a first poll at
        // 12:00 reads from 12:00 the day before.
        final DateTime start = checkpoint(input, GmailCheckpoint.class).map(GmailCheckpoint::readUntil).orElse(now.minusDays(1));
        // Every listed table is queried with the same window.
        for (String table : client.listAvailableTables()) {
            for (JsonNode row : client.fetchLogs(table, start, now)) {
                handOver(input, row);
            }
        }
        // The client takes a map from type name to time; GMAIL_LOGS is the only key passed here.
        client.deleteTablesBeforeCheckpoint(ImmutableMap.of("GMAIL_LOGS", now));
        // Saved only after deletion succeeds; if fetching or deleting throws, the next poll starts
        // again from the old checkpoint and reads the same window plus any newer rows.
        saveCheckpoint(input, GmailCheckpoint.create(now));
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GmailTransport> {
        @Override
        GmailTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Asks only for the project, key path and polling interval, with no log type choice.
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_PROJECT_ID, "Project ID", "", "The Google Cloud project holding the gmail_dataset"));
            request.addField(new TextField(CK_KEY_PATH, "Service Account Key File", "", "Path to the service account's JSON key file"));
            request.addField(pollingIntervalField());
            return request;
        }
    }
}
