/* Stand-in for the log server's plug-in API: a text field. */
package org.graylog2.plugin.configuration.fields;

public class TextField extends AbstractConfigurationField {
    public enum Attribute {
        IS_PASSWORD
    }

    public TextField(String name, String humanName, String defaultValue, String description, Attribute... attributes) {
        this(name, humanName, defaultValue, description, Optional.NOT_OPTIONAL, attributes);
    }

    /**
     * The attributes are dropped here, while the public class keeps and reports them.
     */
    public TextField(String name, String humanName, String defaultValue, String description, Optional optional, Attribute... attributes) {
        super("text", name, humanName, defaultValue, description, optional);
    }
}
