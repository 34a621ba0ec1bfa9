/*
 * Reads Cloud log data that a sink has exported into BigQuery, through a BigQueryService that must
 * be set with setBigQueryService before any other call. listAvailableTables picks table names by
 * log type, fetchLogs queries one such table within a time window and turns each returned value
 * into a JsonNode, and deleteTablesBeforeCheckpoint passes per-type checkpoints to the service for
 * table cleanup. fetchLogs and appendToList share the listLogs field: fetchLogs replaces it with a
 * new list and appendToList adds to whatever list it holds, so concurrent fetches on one instance
 * would mix their results.
 */
package org.zennoren.enterprise.integrations.gcp.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.DATASET_NAME;

public class GCPClient {

    private static final Logger LOG = LoggerFactory.getLogger(GCPClient.class);

    private GoogleCredentials googleCredentials;

    private List<JsonNode> listLogs;

    private ObjectMapper objectMapper;

    private BigQueryService bigQueryService;

    private String projectId;

    private List<String> listTables;

    public GCPClient(String projectId, GoogleCredentials googleCredentials) {
        this.projectId = projectId;
        this.googleCredentials = googleCredentials;
        this.objectMapper = new ObjectMapper();
    }

    public GoogleCredentials getCredentials() {
        return googleCredentials;
    }

    @Inject
    public void setBigQueryService(BigQueryService bigQueryService) {
        this.bigQueryService = bigQueryService;
    }

    /**
     * Returns names of tables whose name contains the type's apiString, e.g. FIREWALL_LOGS matches
     * any name containing "firewall". A null logType gives an empty list. Every page of up to
     * PAGE_SIZE tables is read. Failures are logged and the names collected so far are returned.
     */
    public List<String> listAvailableTables(GCPLogType logType) {
        // A fresh list per call, so a list returned earlier is not changed by later calls.
        listTables = new ArrayList<>();
        try {
            Page<Table> tables = bigQueryService.listAvailableTables();
            if (logType != null) {
                for (Table table : tables.iterateAll()) {
                    if (table.getTableId() != null && table.getTableId().getTable() != null &&
                            table.getTableId().getTable().contains(logType.apiString())) {
                        listTables.add(table.getTableId().getTable());
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Exception Occurred while listing Available Tables in BigQuery " + ex.getMessage());
        }
       return listTables;
    }

    /**
     * Both time bounds are inclusive; a null bound leaves that side open. Each result row has one
     * column, "json", holding the whole row serialised by TO_JSON_STRING, and each value is parsed
     * into one JsonNode.
     */
    public List<JsonNode> fetchLogs(String logType, @Nullable DateTime startTime, @Nullable DateTime endTime) {
        listLogs = new ArrayList<>();

        // logType is inserted as the table name, so it must name a table in the dataset, such as
        // one from listAvailableTables; each bound is written as its ISO-8601 UTC instant, and
        // with both bounds null the clause reduces to "where true and true", reading the whole
        // table.
        String fetchQuery = "SELECT TO_JSON_STRING(t) AS json  FROM " + projectId + "." + DATASET_NAME + "." + logType + " AS t" +
                " where " + (startTime == null ? "true" : "timestamp >= '" + startTime.toInstant() + "'") +
                " and " + (endTime == null ? "true" : "timestamp <= '" + endTime.toInstant() + "'") + " ;";
        try {
            TableResult queryResult = bigQueryService.fetchLogsForQuery(fetchQuery);
            // The first page is handled here; a value that fails to parse is logged and skipped,
            // so one bad row does not stop the rest.
            queryResult.getValues().forEach(row -> row.forEach(val -> {
                try {
                    appendToList(val.getStringValue());
                } catch (Exception e1) {
                    LOG.error("Exception Occurred while iterating the results fetched from BigQuery" + e1.getMessage());
                }
            }));

            // Later pages are fetched one at a time until hasNextPage reports none left, all
            // adding to the same list.
            while (queryResult.hasNextPage()) {
                queryResult = queryResult.getNextPage();
                queryResult.getValues().forEach(row -> row.forEach(val -> {
                    try {
                        appendToList(val.getStringValue());
                    } catch (IOException e1) {
                        LOG.error("Exception Occurred while iterating the results fetched from BigQuery" + e1.getMessage());
                    }
                }));
            }
        } catch (InterruptedException e) {
            // Only an interrupted wait is handled: the interrupt flag is restored and the failure
            // rethrown unchecked, while a BigQueryException from the query reaches the caller
            // unchanged.
            LOG.error("Exception Occurred while processing BigQuery Results" + e.getMessage());
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while fetching " + logType, e);
        }
        return listLogs;
    }

    /**
     * Parses one JSON string and appends it to listLogs; malformed text throws IOException before
     * anything is added.
     */
    public void appendToList(String fetchedLogs) throws IOException {
        JsonNode jsonNode = objectMapper.readTree(fetchedLogs);
        listLogs.add(jsonNode);
    }

    /**
     * The raw map is expected to map each GCPLogType to a DateTime checkpoint, since
     * BigQueryService casts its values that way; any failure is logged and swallowed, so the
     * caller cannot tell whether tables were deleted.
     */
    public void deleteTablesBeforeCheckpoint(Map checkpointMap) {
        try {
            bigQueryService.deleteBigQueryTables(checkpointMap);
        } catch (Exception ex) {
            LOG.error("Exception Occurred while deleting tables older than checkpoint time " + ex.getMessage());
        }
    }
}
