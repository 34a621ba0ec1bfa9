/* Stand-in for the log server's plug-in API: the form of a configuration. */
package org.graylog2.plugin.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.configuration.fields.ConfigurationField;

public class ConfigurationRequest {
    private final Map<String, ConfigurationField> fields = new LinkedHashMap<>();

    public void addField(ConfigurationField field) {
        fields.put(field.getName(), field);
    }

    public void addFields(Iterable<ConfigurationField> others) {
        others.forEach(this::addField);
    }

    public Map<String, ConfigurationField> getFields() {
        return fields;
    }

    public boolean containsField(String name) {
        return fields.containsKey(name);
    }

    public ConfigurationField getField(String name) {
        return fields.get(name);
    }

    /**
     * Fails on a required field that the configuration leaves unset.
     */
    public void check(Configuration configuration) throws ConfigurationException {
        for (ConfigurationField field : fields.values()) {
            if (field.getIsOptional() == ConfigurationField.Optional.NOT_OPTIONAL && field.getDefaultValue() == null
                    && !configuration.getSource().containsKey(field.getName())) {
                throw new ConfigurationException("Missing configuration parameter: " + field.getName());
            }
        }
    }
}
