package org.zennoren.enterprise.integrations.gmail.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.gmail.service.BigQueryService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates communication with BigQuery client which is maintained separately
 * This class acts as an interface to connect to BigQuery through BigQueryService
 * */
public class GmailClient {
    /**
     * Each fetchLogs call replaces listLogs, and appendToList adds to it. Call fetchLogs before
     * using appendToList on its own.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GmailClient.class);
    private GoogleCredentials googleCredentials;
    private List<JsonNode> listLogs;
    private ObjectMapper objectMapper;
    private BigQueryService bigQueryService;
    private String projectId;
    private List<String> listTables;

    public GmailClient(String projectId, GoogleCredentials googleCredentials, ObjectMapper objectMapper) {
        this.projectId = projectId;
        this.googleCredentials = googleCredentials;
        this.objectMapper = objectMapper;
    }

    public GoogleCredentials getCredentials() {
        return this.googleCredentials;
    }

    /**
     * Call this before listing, fetching or deleting, because those methods use bigQueryService
     * directly.
     */
    public void provideBigQueryService() throws Exception {
        this.bigQueryService = new BigQueryService(this.googleCredentials, this.projectId);
        this.bigQueryService.createBigQueryService();
    }

    /**
     * Obtain a list of tables in the Gmail Dataset
     * @return names of the available tables, without the "daily_" table
     */
    public List<String> listAvailableTables(){
        // Each call starts a new list, so a failed listing returns only the names added before the
        // failure, possibly none.
        listTables = new ArrayList<>();
        try {
            Page<Table> tables = bigQueryService.listAvailableTables();
            for(Table table: tables.iterateAll()) {
                listTables.add(table.getTableId().getTable());
            }
            // remove(Object) drops only an entry exactly equal to "daily_". Tables whose names
            // merely start with it are kept.
            listTables.remove("daily_");
        }catch(Exception ex){
            LOG.error("Exception Occurred while listing Available Tables in BigQuery "+ex.getMessage());
        }
        return listTables;
    }


    /**
     * Fetch logs from BigQuery Gmail Dataset keyed on checkpoint
     * @param tableName name of the BigQuery Table containing logs
     * @return List of logs fetched from BigQuery
     */
    public List<JsonNode> fetchLogs(String tableName, @Nullable DateTime startTime, @Nullable DateTime endTime){
        listLogs = new ArrayList<>();
        StringBuffer fetchQuery = new StringBuffer();

        // timestamp_usec holds microseconds and Joda gives milliseconds, so each bound is
        // multiplied by 1000. For example, 1,700,000,000,000 ms becomes 1,700,000,000,000,000.
        // Both bounds are inclusive; a null bound leaves that side open.
        fetchQuery.append("SELECT TO_JSON_STRING(t) AS json ")
                .append(" FROM ").append(projectId).append(".").append("gmail_dataset").append(".")
                .append(tableName)
                .append(" AS t where ").append(startTime == null ? "true" : "event_info.timestamp_usec >= " + startTime.getMillis()*1000)
                .append(" and ").append(endTime == null ? "true" : "event_info.timestamp_usec <= " + endTime.getMillis()*1000).append(";");

        try{
            TableResult queryResult = bigQueryService.fetchLogsForQuery(fetchQuery.toString());

            // iterateAll walks through every page of the result
            queryResult.iterateAll()
                    .forEach(row -> row.forEach(val -> {
                        // Each value is one row serialized by TO_JSON_STRING. A value that fails
                        // to parse is logged and skipped, and the other rows are still added.
                        try {
                            appendToList(val.getStringValue());
                        } catch (Exception e1) {
                            LOG.error("Exception Occurred while iterating the results fetched from BigQuery"+ e1.getMessage());
                        }
                    }));
        } catch (InterruptedException e) {
            // The query has not returned at that point, so the fetch fails instead of returning an
            // empty list.
            LOG.error("Exception Occurred while processing BigQuery Results"+ e.getMessage());
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while fetching " + tableName, e);
        }
        return listLogs;
    }


    /**
     * Adds to the list of the current fetchLogs call.
     */
    public void appendToList(String fetchedLogs) throws IOException {
        JsonNode jsonNode =objectMapper.readTree(fetchedLogs);
        listLogs.add(jsonNode);
    }


    /**
     * Delete the gmail tables in big query daily older than checkpoint time
     * @param checkpointMap Checkpoint Map
     */
    public void deleteTablesBeforeCheckpoint(Map checkpointMap){
        // Failures are logged, not thrown, so callers cannot tell whether any table was deleted.
        try{
            bigQueryService.deleteBigQueryTables(checkpointMap);
        }catch(Exception ex){
            LOG.error("Exception Occurred while deleting tables older than checkpoint time "+ex.getMessage());
        }
    }


    /**
     * This still calls createBigQueryService on the given object, so a replacement must accept
     * that call.
     */
    @VisibleForTesting
    public void setBigQueryServiceForTesting(BigQueryService mockBigQueryService) throws Exception {
        this.bigQueryService = mockBigQueryService;
        this.bigQueryService.createBigQueryService();
    }
}
