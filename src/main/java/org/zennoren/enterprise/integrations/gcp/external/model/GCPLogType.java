/*
 * Lists the six log kinds this integration handles; each pairs a readable label with the fragment
 * that table names are matched against by substring when tables are listed or deleted.
 */
package org.zennoren.enterprise.integrations.gcp.external.model;

/**
 * Google Cloud log types
 */
public enum GCPLogType {
    VPC_FLOW_LOGS("vpc flow logs", "vpc_flows"),
    FIREWALL_LOGS("Firewall logs", "firewall"),
    AUDIT_LOGS_ACTIVITY("Audit logs Activity", "activity"),
    AUDIT_LOGS_DATA_ACCESS("Audit logs Data Access", "data_access"),
    AUDIT_LOGS_SYSTEM_EVENT("Audit logs System event", "system_event"),
    AUDIT_LOGS_POLICY_DENIED("Audit logs policy denied", "policy_denied");

    private final String displayString;
    /**
     * No fragment may contain another, or one table name would match more than one type.
     */
    private final String apiString;


    GCPLogType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }
}
