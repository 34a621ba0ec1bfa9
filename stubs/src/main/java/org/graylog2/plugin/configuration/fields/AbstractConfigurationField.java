/* Stand-in for the log server's plug-in API: the common part of the form fields. */
package org.graylog2.plugin.configuration.fields;

public abstract class AbstractConfigurationField implements ConfigurationField {
    private final String fieldType;
    private final String name;
    private final String humanName;
    private final String description;
    private final Object defaultValue;
    private final Optional optional;

    protected AbstractConfigurationField(String fieldType, String name, String humanName, Object defaultValue, String description, Optional optional) {
        this.fieldType = fieldType;
        this.name = name;
        this.humanName = humanName;
        this.defaultValue = defaultValue;
        this.description = description;
        this.optional = optional;
    }

    @Override
    public String getFieldType() {
        return fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHumanName() {
        return humanName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Optional getIsOptional() {
        return optional;
    }
}
