package org.zennoren.enterprise.integrations.license;

/**
 * The host answers whether this node holds a valid enterprise integrations licence.
 */
public interface IntegrationsLicenseCheck {
    boolean isValid();
}
