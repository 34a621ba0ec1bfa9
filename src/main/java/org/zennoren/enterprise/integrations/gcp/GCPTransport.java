/*
 * Polls BigQuery for GCP log rows and hands each row to the input, where GCPCodec decodes it. Each
 * poll builds a GCPClient and a BigQueryService from the configured project and key file, and
 * loads the saved GCPCheckPoints. It then reads each configured log type's tables between that
 * type's checkpoint and one shared now, saving the checkpoints after every type. checkpoint,
 * saveCheckpoint and handOver come from PollingTransport.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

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
import org.zennoren.enterprise.integrations.gcp.external.GCPClient;
import org.zennoren.enterprise.integrations.gcp.external.GCPClientFactory;
import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.gcp.util.GCPProperty;
import org.zennoren.enterprise.integrations.office365.PollingTransport;

/**
 * Each poll reads, for each chosen log type, the rows its sink tables got from that type's
 * checkpoint (at first, DEFAULT_TIME hours back) to now, then deletes the tables the checkpoints
 * count as read.
 */
public class GCPTransport extends PollingTransport {
    public static final String NAME = "GCP Log Events";
    public static final String CK_PROJECT_ID = "project_id";
    public static final String CK_KEY_PATH = "service_account_key_path";
    static final String CK_LOG_TYPES = "log_types";
    /**
     * Default for log_types: every GCPLogType name joined by commas in enum order, so a new enum
     * constant is read by default.
     */
    private static final String ALL_LOG_TYPES = Arrays.stream(GCPLogType.values()).map(Enum::name).collect(Collectors.joining(","));

    private final GCPClientFactory clientFactory;
    private final BigQueryService.BigQueryServiceFactory bigQueryServiceFactory;

    @Inject
    public GCPTransport(@Assisted Configuration configuration,
                        @Named("GCP Executor") ScheduledExecutorService executor,
                        GCPClientFactory clientFactory,
                        BigQueryService.BigQueryServiceFactory bigQueryServiceFactory,
                        ObjectMapper objectMapper,
                        EncryptedValueService encryptedValueService,
                        InputStatusService inputStatusService) {
        super(configuration, executor, objectMapper, encryptedValueService, inputStatusService);
        this.clientFactory = clientFactory;
        this.bigQueryServiceFactory = bigQueryServiceFactory;
    }

    @Override
    protected void poll(MessageInput input) throws Exception {
        final String projectId = configuration.getString(CK_PROJECT_ID);
        final GCPClient client = clientFactory.getClient(projectId, projectId, configuration.getString(CK_KEY_PATH));
        final BigQueryService service = bigQueryServiceFactory.create(client.getCredentials(), projectId);
        // Sets up the service before handing it to the client, the same order GCPResource uses
        // when creating the sink.
        service.createBigQueryService();
        client.setBigQueryService(service);
        // One now serves all types: it is the upper bound of every fetch and the time stored for
        // each type read, so the next poll starts exactly where this one stopped.
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // With no saved record the map starts empty; in both cases an unread type yields null from
        // get().
        final Map<GCPLogType, DateTime> readUntil = checkpoint(input, GCPCheckPoints.class).map(GCPCheckPoints::times)
                .orElseGet(() -> new EnumMap<>(GCPLogType.class));
        // Names are trimmed and empty items skipped, so "VPC_FLOW_LOGS, ,FIREWALL_LOGS" reads two
        // types; a name that is not a GCPLogType constant makes valueOf throw and ends this poll.
        for (String name : Splitter.on(',').trimResults().omitEmptyStrings().split(configuration.getString(CK_LOG_TYPES, ALL_LOG_TYPES))) {
            final GCPLogType logType = GCPLogType.valueOf(name);
            // A type with no saved time, including one just added to the config, starts
            // DEFAULT_TIME hours before now; otherwise it resumes at its saved time.
            final DateTime start = readUntil.get(logType) == null ? now.minusHours(GCPProperty.DEFAULT_TIME) : readUntil.get(logType);
            for (String table : client.listAvailableTables(logType)) {
                for (JsonNode row : client.fetchLogs(table, start, now)) {
                    handOver(input, row);
                }
            }
            readUntil.put(logType, now);
            // Saved after each type, so if a later type throws, the types already read keep their
            // new time and are not read again.
            saveCheckpoint(input, GCPCheckPoints.of(readUntil));
        }
        // The client needs a time for every type; a type never read deletes nothing.
        final Map<GCPLogType, DateTime> deleteBefore = new EnumMap<>(GCPLogType.class);
        // Covers all GCPLogType values, not only the configured ones, so a type removed from
        // log_types is passed its last saved time.
        for (GCPLogType logType : GCPLogType.values()) {
            deleteBefore.put(logType, readUntil.get(logType) == null ? new DateTime(0L, DateTimeZone.UTC) : readUntil.get(logType));
        }
        client.deleteTablesBeforeCheckpoint(deleteBefore);
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GCPTransport> {
        @Override
        GCPTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Only the project, key path, log types and polling interval are asked for; log_types
            // defaults to every type.
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_PROJECT_ID, "Project ID", "", "The Google Cloud project whose logs are read"));
            request.addField(new TextField(CK_KEY_PATH, "Service Account Key File", "", "Path to the service account's JSON key file"));
            request.addField(new TextField(CK_LOG_TYPES, "Log Types", ALL_LOG_TYPES, "Comma-separated log types to read"));
            request.addField(pollingIntervalField());
            return request;
        }
    }
}
