/* Stand-in for the log server's plug-in API: the audit event types a plug-in records. */
package org.graylog2.audit;

import java.util.Set;

public interface PluginAuditEventTypes {
    Set<String> auditEventTypes();
}
