/* Stand-in for the log server's plug-in API: a field with a choice of values. */
package org.graylog2.plugin.configuration.fields;

import java.util.Map;

public class DropdownField extends AbstractConfigurationField {
    private final Map<String, String> values;

    public DropdownField(String name, String humanName, String defaultValue, Map<String, String> values, String description, Optional optional) {
        super("dropdown", name, humanName, defaultValue, description, optional);
        this.values = values;
    }

    public Map<String, String> getAdditionalInformation() {
        return values;
    }
}
