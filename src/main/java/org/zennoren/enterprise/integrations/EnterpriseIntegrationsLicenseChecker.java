/*
 * Checks the Enterprise license on demand and on a fixed schedule, raising an urgent system
 * notification for this node whenever a check finds it invalid. checkLicenseStatus does the check
 * and the notification. scheduleLicenseCheck wraps that check in a PeriodicLicenseChecker, which
 * also runs an optional callback on failure. shutdownLicenseCheckScheduler cancels that task, so
 * it must be called after scheduleLicenseCheck.
 */
package org.zennoren.enterprise.integrations;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseIntegrationsLicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseIntegrationsLicenseChecker.class);
    /**
     * Used as both the initial delay and the period, so the first scheduled check runs six hours
     * after scheduling, not at once.
     */
    public static final int LICENSE_CHECK_PERIOD = 6;
    public static final TimeUnit LICENSE_CHECK_UNIT = TimeUnit.HOURS;
    public static final String SYSTEM_NOTIFICATION_TITLE = "Graylog Enterprise Integrations license issue";

    private final ScheduledExecutorService scheduler;
    /**
     * Set only by scheduleLicenseCheck and null until then; each later call replaces the stored
     * handle.
     */
    private ScheduledFuture<?> licenseCheckFuture;
    private final IntegrationsLicenseCheck licenseCheck;
    private final NodeId nodeId;
    private final NotificationService notificationService;

    @Inject
    public EnterpriseIntegrationsLicenseChecker(
            @Named("daemonScheduler") ScheduledExecutorService scheduler,
            NodeId nodeId,
            IntegrationsLicenseCheck licenseCheck,
            NotificationService notificationService) {
        this.scheduler = scheduler;
        this.nodeId = nodeId;
        this.licenseCheck = licenseCheck;
        this.notificationService = notificationService;
    }

    /**
     * Returns licenseCheck.isValid() unchanged. On false it also logs the given message and builds
     * a GENERIC, URGENT notification tied to this node, with the message as its description under
     * a fixed title.
     */
    public boolean checkLicenseStatus(String licenseCheckFailedMessage) {
        LOG.debug("Checking status of Enterprise license.");
        boolean licenseIsValid = licenseCheck.isValid();

        if (!licenseIsValid) {
            LOG.error(licenseCheckFailedMessage);
            final Notification notification = notificationService.buildNow()
                    .addNode(nodeId.toString())
                    .addType(Notification.Type.GENERIC)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", SYSTEM_NOTIFICATION_TITLE)
                    .addDetail("description", licenseCheckFailedMessage);
            notificationService.publishIfFirst(notification);
        }
        return licenseIsValid;
    }

    public void scheduleLicenseCheck(String licenseCheckFailedMessage, InvalidLicenseCallback invalidLicenseCallback) {
        licenseCheckFuture = scheduler.scheduleAtFixedRate(
                new PeriodicLicenseChecker(
                        licenseCheckFailedMessage,
                        invalidLicenseCallback),
                LICENSE_CHECK_PERIOD,
                LICENSE_CHECK_PERIOD,
                LICENSE_CHECK_UNIT);
    }

    public void shutdownLicenseCheckScheduler() {
        // Throws NullPointerException if scheduleLicenseCheck was never called. cancel(false) lets
        // a check that is already running finish instead of interrupting it.
        licenseCheckFuture.cancel(false);
    }

    /**
     * A non-static inner class, so run() can call the enclosing checker's checkLicenseStatus with
     * its node id and notification service.
     */
    public class PeriodicLicenseChecker implements Runnable {
        private String licenseCheckFailedMessage;
        private InvalidLicenseCallback invalidLicenseCallback;

        public PeriodicLicenseChecker(String licenseCheckFailedMessage, InvalidLicenseCallback invalidLicenseCallback) {
            this.licenseCheckFailedMessage = licenseCheckFailedMessage;
            this.invalidLicenseCallback = invalidLicenseCallback;
        }
        @Override
        public void run() {
            LOG.debug("Checking Forwarder Output license status.");
            if (!checkLicenseStatus(licenseCheckFailedMessage)) {
                // A null callback is allowed: the failure is still logged and notified, but no
                // action runs. Otherwise the callback runs on every failed period, not just the
                // first.
                if (invalidLicenseCallback != null) {
                    invalidLicenseCallback.executeAction();
                } else {
                    LOG.debug("A callback was not specified.");
                }
            } else {
                LOG.debug("A valid Enterprise license found. Forwarder will continue to run.");
            }
        }
    }

    /**
     * Runs on the scheduler thread each time a periodic check finds the license invalid.
     */
    public interface InvalidLicenseCallback {
        public void executeAction();
    }
}
