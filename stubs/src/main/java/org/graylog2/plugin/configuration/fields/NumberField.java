/* Stand-in for the log server's plug-in API: a number field. */
package org.graylog2.plugin.configuration.fields;

public class NumberField extends AbstractConfigurationField {
    public enum Attribute {
        ONLY_POSITIVE, IS_PORT_NUMBER
    }

    public NumberField(String name, String humanName, int defaultValue, String description, Attribute... attributes) {
        this(name, humanName, defaultValue, description, Optional.NOT_OPTIONAL, attributes);
    }

    /**
     * The attributes are dropped here, while the public class keeps and reports them.
     */
    public NumberField(String name, String humanName, int defaultValue, String description, Optional optional, Attribute... attributes) {
        super("number", name, humanName, defaultValue, description, optional);
    }
}
