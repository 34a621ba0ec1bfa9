/* Stand-in for the log server's plug-in API: a system notification. */
package org.graylog2.notifications;

import java.util.Map;

public interface Notification {
    enum Type {
        GENERIC
    }

    enum Severity {
        NORMAL, URGENT
    }

    Notification addNode(String nodeId);

    Notification addType(Type type);

    Notification addSeverity(Severity severity);

    Notification addDetail(String key, Object value);

    Map<String, Object> asMap();
}
