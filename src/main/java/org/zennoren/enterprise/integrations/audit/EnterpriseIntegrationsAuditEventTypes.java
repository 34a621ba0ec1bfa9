/*
 * Declares the plug-in's audit event types to Graylog. There is a single one, for creating a GCP
 * logging sink, and the namespace prefix makes its full value
 * "integrations:gcp_logging_sink:create".
 */
package org.zennoren.enterprise.integrations.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class EnterpriseIntegrationsAuditEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "integrations:";

    public static final String GCP_LOGGING_SINK_CREATE = NAMESPACE + "gcp_logging_sink:create";

    private static final Set<String> EVENT_TYPES = ImmutableSet.of(GCP_LOGGING_SINK_CREATE);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
