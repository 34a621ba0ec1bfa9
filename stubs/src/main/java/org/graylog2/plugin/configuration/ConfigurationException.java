/* Stand-in for the log server's plug-in API: a configuration error. */
package org.graylog2.plugin.configuration;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
