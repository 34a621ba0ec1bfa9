/*
 * The Management Activity API content types; apiString is the name sent to the API, listed in
 * subscriptions and written in the transport's content type setting.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

public enum O365ContentType {
    AUDIT_AZURE_ACTIVE_DIRECTORY("Audit.AzureActiveDirectory"),
    AUDIT_EXCHANGE("Audit.Exchange"),
    AUDIT_SHAREPOINT("Audit.SharePoint"),
    AUDIT_GENERAL("Audit.General"),
    DLP_ALL("DLP.All");

    private final String apiString;

    O365ContentType(String apiString) {
        this.apiString = apiString;
    }

    public String apiString() {
        return apiString;
    }
}
