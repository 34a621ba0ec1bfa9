/*
 * Shared constants for the GCP integration: the dataset and sink names, the log-name suffixes that
 * BigQueryService appends after "projects/<id>" to build the sink filter, and the table page size.
 */
package org.zennoren.enterprise.integrations.gcp.util;

/**
 * Google Cloud Properties
 */
public class GCPProperty {
    /**
     * Tables listed per page.
     */
    public static final int PAGE_SIZE = 100;
    /**
     * Used as the sink destination, for table listing and in query table paths, so renaming it
     * moves all of these to a different dataset.
     */
    public static final String DATASET_NAME = "gcpgraylogdataset";
    public static final String SINK_NAME = "gcpgraylogsink";
    public static final String ACTIVITY_FILTER = "/logs/cloudaudit.googleapis.com%2Factivity";
    public static final String DATA_ACCESS_FILTER = "/logs/cloudaudit.googleapis.com%2Fdata_access";
    public static final String SYSTEM_EVENT = "/logs/cloudaudit.googleapis.com%2Fsystem_event";
    public static final String FIREWALL_FILTER = "/logs/compute.googleapis.com%2Ffirewall";
    public static final String VPC_FILTER = "/logs/compute.googleapis.com%2Fvpc_flows";
    public static final String POLICY_DENIED = "/logs/cloudaudit.googleapis.com%2Fpolicy_denied";
    public static final int DAYS_LIMIT = 30;
    public static final int DEFAULT_TIME = 24;

}
