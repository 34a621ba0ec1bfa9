/* Stand-in for the log server's plug-in API: a field of a configuration form. */
package org.graylog2.plugin.configuration.fields;

public interface ConfigurationField {
    enum Optional {
        OPTIONAL, NOT_OPTIONAL
    }

    String getFieldType();

    String getName();

    String getHumanName();

    String getDescription();

    Object getDefaultValue();

    Optional getIsOptional();
}
