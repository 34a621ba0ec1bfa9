/* Stand-in for the log server's plug-in API: a configuration: a map of values. */
package org.graylog2.plugin.configuration;

import java.util.Collections;
import java.util.Map;

public class Configuration {
    private final Map<String, Object> source;

    public Configuration(Map<String, Object> source) {
        this.source = source == null ? Collections.emptyMap() : source;
    }

    public Map<String, Object> getSource() {
        return source;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        final Object value = source.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        final Object value = source.get(key);
        return value == null ? defaultValue : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final Object value = source.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
