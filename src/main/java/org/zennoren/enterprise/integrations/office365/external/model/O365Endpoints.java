package org.zennoren.enterprise.integrations.office365.external.model;

/**
 * The Office 365 Management API hosts a tenant can live on.
 */
public enum O365Endpoints {
    ENTERPRISE("manage.office.com"),
    GCC_GOVERNMENT("manage-gcc.office.com");

    private final String host;

    O365Endpoints(String host) {
        this.host = host;
    }

    public String tenantUrl(String tenantId) {
        return "https://" + host + "/api/v1.0/" + tenantId + "/activity/feed/";
    }

    /**
     * The scope of a client-credential token for this API.
     */
    public String resourceUrl() {
        return "https://" + host + "/.default";
    }
}
