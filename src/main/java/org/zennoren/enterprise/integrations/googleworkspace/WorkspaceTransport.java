/*
 * Polls Google Workspace audit activity into an input. Each poll asks the client factory for a
 * client built from the four credential settings and loads the per-log-type checkpoints through
 * the inherited checkpoint call. It then reads each configured log type from its checkpoint up to
 * one fixed end time, hands every activity to the input, and saves the checkpoints again after
 * each type. Config defines the settings form: the credentials, a comma-separated log type list
 * that defaults to every type, and the polling interval.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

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
import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClient;
import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClientFactory;
import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;
import org.zennoren.enterprise.integrations.googleworkspace.util.WorkspaceProperty;
import org.zennoren.enterprise.integrations.office365.PollingTransport;

/**
 * Each poll reads, for each chosen log type, the activities from that type's checkpoint (at first,
 * DEFAULT_TIME hours back) to now.
 */
public class WorkspaceTransport extends PollingTransport {
    public static final String NAME = "Google Workspace Log Events";
    public static final String CK_ACCOUNT_ID = "service_account_id";
    public static final String CK_ADMIN_USER = "admin_user";
    public static final String CK_KEY_PATH = "key_path";
    public static final String CK_CLIENT_ID = "client_id";
    static final String CK_LOG_TYPES = "log_types";
    /**
     * Holds the comma-joined names of every WorkspaceLogType constant in declaration order. It is
     * the form default and also the fallback when the log_types setting is absent, and each name
     * parses back through WorkspaceLogType.valueOf in poll.
     */
    private static final String ALL_LOG_TYPES = Arrays.stream(WorkspaceLogType.values()).map(Enum::name).collect(Collectors.joining(","));

    private final WorkspaceClientFactory clientFactory;

    @Inject
    public WorkspaceTransport(@Assisted Configuration configuration,
                              @Named("Workspace Executor") ScheduledExecutorService executor,
                              WorkspaceClientFactory clientFactory,
                              ObjectMapper objectMapper,
                              EncryptedValueService encryptedValueService,
                              InputStatusService inputStatusService) {
        super(configuration, executor, objectMapper, encryptedValueService, inputStatusService);
        this.clientFactory = clientFactory;
    }

    @Override
    protected void poll(MessageInput input) throws Exception {
        // A client is requested from the factory on every poll, using the four credential settings
        // as they currently stand.
        final WorkspaceClient client = clientFactory.getClient(configuration.getString(CK_ACCOUNT_ID), configuration.getString(CK_ADMIN_USER),
                configuration.getString(CK_KEY_PATH), configuration.getString(CK_CLIENT_ID));
        // now is taken once, so every log type in this poll ends at the same instant, and that
        // instant becomes each type's next start; for example, a poll at 10:05 with a 10:00
        // checkpoint reads 10:00 to 10:05 and stores 10:05.
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // Without a saved checkpoint the map starts empty, so every type takes the default start
        // below.
        final Map<WorkspaceLogType, DateTime> readUntil = checkpoint(input, WorkspaceCheckpoints.class).map(WorkspaceCheckpoints::times)
                .orElseGet(() -> new EnumMap<>(WorkspaceLogType.class));
        // Names are split on commas, trimmed, and empty pieces are dropped, so "A, ,B" gives A and
        // B. valueOf throws on a name that is not a constant, which ends the poll; types handled
        // before that name have already been saved.
        for (String name : Splitter.on(',').trimResults().omitEmptyStrings().split(configuration.getString(CK_LOG_TYPES, ALL_LOG_TYPES))) {
            final WorkspaceLogType logType = WorkspaceLogType.valueOf(name);
            // A type with no checkpoint starts DEFAULT_TIME hours before now.
            final DateTime start = readUntil.get(logType) == null ? now.minusHours(WorkspaceProperty.DEFAULT_TIME) : readUntil.get(logType);
            for (JsonNode activity : client.fetchLogs(logType, start, now)) {
                handOver(input, activity);
            }
            // The checkpoint moves to now only after all of the type's activities have been handed
            // over. If fetchLogs or handOver throws, the type keeps its old start and the next
            // poll reads that window again, so activities already handed over can repeat.
            readUntil.put(logType, now);
            // Saving after each type, rather than once at the end, keeps the progress of finished
            // types when a later type fails.
            saveCheckpoint(input, WorkspaceCheckpoints.of(readUntil));
        }
    }

    /**
     * Assisted-injection factory: create takes the input's configuration, and getConfig exposes
     * the settings form without needing a transport instance.
     */
    @FactoryClass
    public interface Factory extends Transport.Factory<WorkspaceTransport> {
        @Override
        WorkspaceTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The four credential fields have no default value, the log type field defaults to
            // every type, and the polling interval field comes from PollingTransport.
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_ACCOUNT_ID, "Service Account ID", "", "The service account's e-mail address"));
            request.addField(new TextField(CK_ADMIN_USER, "Admin User", "", "The administrator the service account acts for"));
            request.addField(new TextField(CK_KEY_PATH, "PKCS12 Key File", "", "Path to the service account's PKCS12 key file"));
            request.addField(new TextField(CK_CLIENT_ID, "Client ID", "", "The service account's client ID"));
            request.addField(new TextField(CK_LOG_TYPES, "Log Types", ALL_LOG_TYPES, "Comma-separated log types to read"));
            request.addField(pollingIntervalField());
            return request;
        }
    }
}
