/* Stand-in for the log server's plug-in API: a boolean field. */
package org.graylog2.plugin.configuration.fields;

public class BooleanField extends AbstractConfigurationField {
    public BooleanField(String name, String humanName, boolean defaultValue, String description) {
        super("boolean", name, humanName, defaultValue, description, Optional.OPTIONAL);
    }
}
