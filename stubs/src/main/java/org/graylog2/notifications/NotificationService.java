/* Stand-in for the log server's plug-in API: the host's notifications: printed to standard error. */
package org.graylog2.notifications;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Singleton
public class NotificationService {
    private final List<Notification> published = new ArrayList<>();

    public Notification buildNow() {
        final Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("timestamp", DateTime.now(DateTimeZone.UTC).toString());
        return new Notification() {
            @Override
            public Notification addNode(String nodeId) {
                fields.put("node_id", nodeId);
                return this;
            }

            @Override
            public Notification addType(Type type) {
                fields.put("type", type);
                return this;
            }

            @Override
            public Notification addSeverity(Severity severity) {
                fields.put("severity", severity);
                return this;
            }

            @Override
            public Notification addDetail(String key, Object value) {
                fields.put(key, value);
                return this;
            }

            @Override
            public Map<String, Object> asMap() {
                return fields;
            }
        };
    }

    /**
     * Publishes unless a notification of the same type is already published.
     */
    public synchronized boolean publishIfFirst(Notification notification) {
        final Object type = notification.asMap().get("type");
        if (published.stream().anyMatch(n -> n.asMap().get("type") == type)) {
            return false;
        }
        // The log server stores published notifications in MongoDB; this stub keeps them in memory
        // for the life of the process and prints each one to standard error.
        published.add(notification);
        System.err.println("NOTIFICATION " + notification.asMap());
        return true;
    }

    public synchronized List<Notification> published() {
        return new ArrayList<>(published);
    }
}
