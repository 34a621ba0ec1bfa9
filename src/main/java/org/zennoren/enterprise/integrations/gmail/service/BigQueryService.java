package org.zennoren.enterprise.integrations.gmail.service;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides access to the Google service account via generated credentials
 *  This class includes methods to create a big query service , list the available
 *  table and fetching the logs from Gmail Table
 *
 */

public class BigQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(BigQueryService.class);
    private BigQuery bigQuery;
    private String projectId;
    private GoogleCredentials credentials;

    public BigQueryService(GoogleCredentials credentials, String projectId) {
        this.credentials = credentials;
        this.projectId = projectId;
    }

    /**
     * Run this before any other method, because bigQuery is unset until then.
     */
    public void createBigQueryService() throws Exception{
        bigQuery = BigQueryOptions.newBuilder()
                .setProjectId(projectId)
                .setCredentials(credentials)
                .build()
                .getService();
    }

    /**
     * List the tables available in the Gmail_dataset of Big Query project
     * @return List of available tables
     * @throws BigQueryException
     */
    public Page<Table> listAvailableTables() throws BigQueryException {
        // The dataset name is fixed to gmail_dataset. 100 sets the size of one result page.
        return bigQuery.listTables("gmail_dataset", BigQuery.TableListOption.pageSize(100));
    }


    /**
     * fetch logs from BigQuery in the gmail_dataset based on the provided query
     * @param fetchQuery query to fetch the logs from BigQuery
     * @return TableResult of the events
     * @throws InterruptedException
     * @throws BigQueryException
     */
    public TableResult fetchLogsForQuery(String fetchQuery) throws InterruptedException, BigQueryException {
        return bigQuery.query(QueryJobConfiguration.newBuilder(fetchQuery).build());
    }


    /**
     * Delete tables older than checkpoint time
     * @param checkpointTableDeleteMap checkpoint map
     */
    public void deleteBigQueryTables(Map checkpointTableDeleteMap) {

        try {
            // Uses the same dataset and page size as listAvailableTables.
            Page<Table> tableList = bigQuery.listTables("gmail_dataset", BigQuery.TableListOption.pageSize(100));

            if(tableList != null) {
                for (Table table : tableList.iterateAll()) {
                    // A table is deleted only if it is not "daily_" and was created more than one
                    // day before the GMAIL_LOGS checkpoint. Example: a checkpoint at noon on day
                    // 10 gives a cutoff of noon on day 9. A table created at 11:00 on day 9 is
                    // deleted, and one created at 13:00 is kept.
                    if (table.getTableId() != null &&
                            !table.getTableId().getTable().equals("daily_") &&
                            ((DateTime)checkpointTableDeleteMap.get("GMAIL_LOGS")).minusDays(1).isAfter(table.getCreationTime())) {
                        bigQuery.delete(table.getTableId());
                    }
                }
            }
        }catch(Exception ex){
            // Any failure stops the loop, including a GMAIL_LOGS entry that is missing or not a
            // DateTime. Tables deleted before the failure stay deleted.
            LOG.error("Exception Occurred while deleting tables older than checkpoint time"+ex.getMessage());
        }
    }

    @VisibleForTesting
    public void setBigquery(BigQuery bigQuery) {
        this.bigQuery = bigQuery;
    }
}
