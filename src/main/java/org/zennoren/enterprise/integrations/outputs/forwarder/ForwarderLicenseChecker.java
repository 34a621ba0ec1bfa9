/*
 * Hooks the forwarder up to the shared enterprise-integrations licence checker. The constructor
 * hands the named daemon scheduler, node ID, licence check and notification service to the
 * superclass and adds no logic of its own. ForwarderOutput uses the inherited checkLicenseStatus,
 * scheduleLicenseCheck and shutdownLicenseCheckScheduler.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;

/**
 * The licence checker of the forwarder's input and output.
 */
public class ForwarderLicenseChecker extends EnterpriseIntegrationsLicenseChecker {
    @Inject
    public ForwarderLicenseChecker(@Named("daemonScheduler") ScheduledExecutorService scheduler,
                                   NodeId nodeId,
                                   IntegrationsLicenseCheck licenseCheck,
                                   NotificationService notificationService) {
        super(scheduler, nodeId, licenseCheck, notificationService);
    }
}
