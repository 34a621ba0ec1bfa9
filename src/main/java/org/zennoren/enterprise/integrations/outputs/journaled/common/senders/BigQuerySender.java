/*
 * Sends each event's payload as one row to a BigQuery table through insertAll. initialize must run
 * before any send: it builds the client from the configured project and a service account JSON key
 * file and fixes the target TableId. send turns the payload into a column map and inserts it.
 * Refused rows are only logged. An exception thrown by the client call goes up to
 * AbstractOutputSender.onEvent, which tries the event again.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.TableId;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MisfireException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts each message as a row into the configured BigQuery table (insertAll), signed in with a
 * service account key file. A JSON payload's fields are the row's columns; any other payload is the
 * row's message column. Rows the service refuses are logged and not sent again; a failed call (for
 * example a missing table) is tried again.
 */
public class BigQuerySender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(BigQuerySender.class);
    /**
     * Type token for decoding a JSON payload into a map from column name to value.
     */
    private static final TypeReference<Map<String, Object>> ROW = new TypeReference<>() {
    };
    private static final String CK_PROJECT_ID = "project_id";
    private static final String CK_KEY_FILE = "service_account_key_file";
    private static final String CK_DATASET = "dataset";
    private static final String CK_TABLE = "table";

    private final ObjectMapper objectMapper;
    private BigQuery bigQuery;
    private TableId tableId;

    @Inject
    public BigQuerySender(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void initialize(Configuration configuration) throws MisfireException {
        final String projectId = configuration.getString(CK_PROJECT_ID);
        // The key file is closed once the credentials are read. A missing or unreadable file stops
        // the output from starting, with a MisfireException.
        try (InputStream key = Files.newInputStream(Paths.get(configuration.getString(CK_KEY_FILE)))) {
            bigQuery = BigQueryOptions.newBuilder().setProjectId(projectId)
                    .setCredentials(GoogleCredentials.fromStream(key)).build().getService();
        } catch (IOException e) {
            throw new MisfireException("Cannot read the service account key file: " + e.getMessage(), e);
        }
        // The dataset and table must already exist, since nothing here creates them.
        tableId = TableId.of(projectId, configuration.getString(CK_DATASET), configuration.getString(CK_TABLE));
    }

    @Override
    protected void send(SenderEvent event) {
        // One insertAll call per event, each carrying a single row.
        final InsertAllResponse response = bigQuery.insertAll(InsertAllRequest.newBuilder(tableId).addRow(row(event.getPayload())).build());
        // Refused rows are only logged and send returns normally, so the event counts as sent and
        // is not tried again.
        response.getInsertErrors().values().forEach(errors ->
                LOG.error("BigQuery refused the row of journal entry {}: {}", event.getMessageJournalOffset(), errors));
    }

    private Map<String, Object> row(byte[] payload) {
        try {
            // A JSON object payload becomes the row as is; for example, {"a":1} gives column a the
            // value 1.
            return objectMapper.readValue(payload, ROW);
        } catch (IOException e) {
            // A payload that does not parse as a JSON object, such as plain text from the
            // full_message transformer, becomes a one-column row holding its UTF-8 text.
            return Map.of(Message.FIELD_MESSAGE, new String(payload, StandardCharsets.UTF_8));
        }
    }

    /**
     * The form shown for configuring this sender, with all four text fields empty by default.
     */
    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = new ConfigurationRequest();
            cr.addField(new TextField(CK_PROJECT_ID, "Project ID", "", "Google Cloud project that holds the dataset"));
            cr.addField(new TextField(CK_KEY_FILE, "Service account key file", "", "Path of the service account's JSON key file"));
            cr.addField(new TextField(CK_DATASET, "Dataset", "", "Dataset of the table"));
            cr.addField(new TextField(CK_TABLE, "Table", "", "Existing table the messages are inserted into"));
            return cr;
        }
    }
}
