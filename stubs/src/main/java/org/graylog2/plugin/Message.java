/* Stand-in for the log server's plug-in API: a log message: fields by name. */
package org.graylog2.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class Message {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_TIMESTAMP = "timestamp";

    private final Map<String, Object> fields = new LinkedHashMap<>();
    private String sourceInputId;

    public Message(String message, String source, DateTime timestamp) {
        fields.put(FIELD_ID, UUID.randomUUID().toString());
        fields.put(FIELD_MESSAGE, message);
        fields.put(FIELD_SOURCE, source);
        fields.put(FIELD_TIMESTAMP, timestamp);
    }

    public Message(Map<String, Object> fields) {
        this.fields.putAll(fields);
    }

    public String getId() {
        return (String) fields.get(FIELD_ID);
    }

    public String getMessage() {
        return (String) fields.get(FIELD_MESSAGE);
    }

    public String getSource() {
        return (String) fields.get(FIELD_SOURCE);
    }

    public DateTime getTimestamp() {
        return (DateTime) fields.get(FIELD_TIMESTAMP);
    }

    public void addField(String key, Object value) {
        // Only null values are dropped here; the log server's Message also trims string values and
        // drops those that end up empty.
        if (value != null) {
            fields.put(key, value);
        }
    }

    public void addFields(Map<String, Object> values) {
        values.forEach(this::addField);
    }

    public Object getField(String key) {
        return fields.get(key);
    }

    public boolean hasField(String key) {
        return fields.containsKey(key);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public String getSourceInputId() {
        return sourceInputId;
    }

    public void setSourceInputId(String sourceInputId) {
        this.sourceInputId = sourceInputId;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
