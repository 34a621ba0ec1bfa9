/*
 * Wraps the Cloud Logging and BigQuery clients for one project and credential pair supplied
 * through the assisted factory. createBigQueryService must run first, since until then both
 * clients are null unless tests inject them with the setters. createLoggingSink then ensures the
 * dataset exists and that a sink routes six audit and network log names into it, after which the
 * listing, query and delete methods all work on that one dataset.
 */
package org.zennoren.enterprise.integrations.gcp.service;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.DatasetId;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.cloud.logging.Logging;
import com.google.cloud.logging.LoggingOptions;
import com.google.cloud.logging.SinkInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;

import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.ACTIVITY_FILTER;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.DATASET_NAME;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.DATA_ACCESS_FILTER;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.FIREWALL_FILTER;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.PAGE_SIZE;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.POLICY_DENIED;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.SINK_NAME;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.SYSTEM_EVENT;
import static org.zennoren.enterprise.integrations.gcp.util.GCPProperty.VPC_FILTER;

public class BigQueryService {

    private static final Logger LOG = LoggerFactory.getLogger(BigQueryService.class);

    private Logging loggingService;

    private BigQuery bigQuery;

    private String projectId;

    private GoogleCredentials credentials;

    @Inject
    public BigQueryService(@Assisted GoogleCredentials credentials, @Assisted String projectId) {
        this.credentials = credentials;
        this.projectId = projectId;
    }

    /**
     * Both clients are built from the same project id and credentials; calling this again replaces
     * them.
     */
    public void createBigQueryService() throws Exception {
        LoggingOptions.Builder optionsBuilder = LoggingOptions.newBuilder();
        LoggingOptions options = optionsBuilder.setProjectId(projectId).setCredentials(credentials).build();
        loggingService = options.getService();

        BigQueryOptions bigQueryOptions = BigQueryOptions.newBuilder().setProjectId(projectId).setCredentials(credentials).build();
        bigQuery = bigQueryOptions.getService();
    }

    public void createLoggingSink() throws Exception {

        // Create DataSet in Google Cloud
        DatasetId datasetId = DatasetId.of(DATASET_NAME);
        // getDataset returns null when the dataset is absent, so it is created once and an
        // existing one is left unchanged.
        Dataset dataset = bigQuery.getDataset(datasetId);
        if (dataset == null) {
            DatasetInfo datasetInfo = DatasetInfo.newBuilder(DATASET_NAME).build();
            bigQuery.create(datasetInfo);
        }

        // create sink which creates tables
        String logFilter = "logName=(\"projects/" + projectId + ACTIVITY_FILTER + "\"" +
                " OR " + "\"projects/" + projectId + DATA_ACCESS_FILTER + "\"" +
                " OR " + "\"projects/" + projectId + SYSTEM_EVENT + "\"" +
                " OR " + "\"projects/" + projectId + FIREWALL_FILTER + "\"" +
                " OR " + "\"projects/" + projectId + VPC_FILTER + "\"" +
                " OR " + "\"projects/" + projectId + POLICY_DENIED + "\")";

        // An existing sink is kept as it is, so a changed filter takes effect only once that sink
        // no longer exists.
        if (loggingService.getSink(SINK_NAME) == null) {
            SinkInfo sinkInfo = SinkInfo.newBuilder(SINK_NAME, SinkInfo.Destination.DatasetDestination.of(DATASET_NAME))
                    .setFilter(logFilter).build();
            loggingService.create(sinkInfo);
        }
    }

    /**
     * Returns the first page of up to PAGE_SIZE tables; callers follow the later pages with iterateAll().
     */
    public Page<Table> listAvailableTables() throws BigQueryException {
        return bigQuery.listTables(DATASET_NAME,
                BigQuery.TableListOption.pageSize(PAGE_SIZE));
    }

    /**
     * Runs the query job, waiting until it completes, and returns the first page of rows;
     * InterruptedException means that wait was interrupted.
     */
    public TableResult fetchLogsForQuery(String fetchQuery) throws InterruptedException, BigQueryException {
        return bigQuery.query(QueryJobConfiguration.newBuilder(fetchQuery).build());
    }

    /**
     * For each log type every table is scanned, and one is deleted when its name contains that
     * type's apiString and it was created more than a day before that type's checkpoint; with a
     * checkpoint at noon the limit is noon the day before, so a table made two days earlier goes
     * and one made that morning stays. The map needs a DateTime for every type: a missing entry
     * throws, which is logged here and ends the remaining deletions.
     */
    public void deleteBigQueryTables(Map checkpointTableDeleteMap) {
        try {
            Page<Table> tableList = bigQuery.listTables(DATASET_NAME,
                    BigQuery.TableListOption.pageSize(PAGE_SIZE));
            if (tableList != null) {
                for (GCPLogType logType : GCPLogType.values()) {
                    for (Table table : tableList.iterateAll()) {
                        if (table.getTableId() != null && table.getTableId().getTable().contains(logType.apiString()) &&
                                ((DateTime) checkpointTableDeleteMap.get(logType)).minusDays(1).isAfter(table.getCreationTime())) {

                            bigQuery.delete(table.getTableId());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Exception Occurred while deleting tables older than checkpoint time" + ex.getMessage());
        }
    }

    @FactoryClass
    public interface BigQueryServiceFactory {
        BigQueryService create(GoogleCredentials credentials, String projectId);
    }

    // Lets tests replace the BigQuery client with a mock.
    @VisibleForTesting
    public void setBigquery(BigQuery bigQuery) {
        this.bigQuery = bigQuery;
    }

    /**
     * Test hook for the Cloud Logging client that createLoggingSink uses.
     */
    @VisibleForTesting
    public void setLoggingService(Logging loggingService) {
        this.loggingService = loggingService;
    }
}
