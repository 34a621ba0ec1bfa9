/* Stand-in for the log server's plug-in API: an alarm callback. */
package org.graylog2.plugin.alarms.callbacks;

import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Stream;

public interface AlarmCallback {
    void initialize(Configuration config);

    void call(Stream stream, AlertCondition.CheckResult result) throws AlarmCallbackException;

    ConfigurationRequest getRequestedConfiguration();

    String getName();

    void checkConfiguration() throws ConfigurationException;
}
