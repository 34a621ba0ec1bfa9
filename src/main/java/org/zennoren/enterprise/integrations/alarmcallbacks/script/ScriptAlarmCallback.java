/*
 * Alarm callback that hands each alert to ScriptRunner as a script path, an argument list,
 * optional JSON for standard input and a timeout in milliseconds. initialize must run before call
 * or checkConfiguration, because both read the configuration it stores. IO failures and interrupts
 * from the run are rethrown as AlarmCallbackException.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;

import java.io.IOException;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.notifications.script.ScriptRunner;
import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.alarms.callbacks.AlarmCallbackException;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Stream;

/**
 * Runs a local script for each alert. With script_send_stdin the script reads the stream and the
 * check result as JSON on its standard input.
 */
public class ScriptAlarmCallback implements AlarmCallback {
    private static final String CK_SCRIPT_PATH = "script_path";
    private static final String CK_SCRIPT_ARGS = "script_args";
    private static final String CK_SCRIPT_SEND_STDIN = "script_send_stdin";
    private static final String CK_SCRIPT_TIMEOUT = "script_timeout";
    /**
     * Ten seconds. Used when script_timeout is unset, and also offered as the form's default
     * value.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    private final ObjectMapper objectMapper;
    /**
     * Null until initialize is called. call and checkConfiguration both depend on it.
     */
    private Configuration configuration;

    @Inject
    public ScriptAlarmCallback(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void initialize(Configuration config) {
        this.configuration = config;
    }

    @Override
    public void call(Stream stream, AlertCondition.CheckResult result) throws AlarmCallbackException {
        try {
            // Stays null when sending to standard input is switched off, and is passed to
            // ScriptRunner as null.
            String stdin = null;
            if (configuration.getBoolean(CK_SCRIPT_SEND_STDIN)) {
                final ObjectNode alert = objectMapper.createObjectNode();
                // The stream is reduced to its id and title, while the whole check result is
                // converted with the injected mapper's serialization rules. This gives
                // {"stream":{"id":…,"title":…},"check_result":{…}}.
                alert.putObject("stream").put("id", stream.getId()).put("title", stream.getTitle());
                alert.set("check_result", objectMapper.valueToTree(result));
                stdin = objectMapper.writeValueAsString(alert);
            }
            // Arguments are split on single spaces with empty pieces dropped, so "-a  -b" yields
            // ["-a", "-b"]. Quotes are not interpreted, so no argument can contain a space. An
            // unset script_args becomes "" and therefore no arguments.
            ScriptRunner.run(configuration.getString(CK_SCRIPT_PATH),
                    Splitter.on(' ').omitEmptyStrings().splitToList(configuration.getString(CK_SCRIPT_ARGS, "")),
                    stdin,
                    configuration.getInt(CK_SCRIPT_TIMEOUT, DEFAULT_TIMEOUT_MS));
        } catch (IOException e) {
            // The callback error reuses the IOException's message text.
            throw new AlarmCallbackException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new AlarmCallbackException("Interrupted while running the script", e);
        }
    }

    @Override
    public ConfigurationRequest getRequestedConfiguration() {
        final ConfigurationRequest request = new ConfigurationRequest();
        request.addField(new TextField(CK_SCRIPT_PATH, "Script path", "", "Path of the script to run"));
        request.addField(new TextField(CK_SCRIPT_ARGS, "Script arguments", "", "Arguments, separated by spaces",
                ConfigurationField.Optional.OPTIONAL));
        request.addField(new BooleanField(CK_SCRIPT_SEND_STDIN, "Send alert to standard input", false,
                "Write the alert as JSON to the script's standard input"));
        request.addField(new NumberField(CK_SCRIPT_TIMEOUT, "Timeout (ms)", DEFAULT_TIMEOUT_MS,
                "How long the script may run", NumberField.Attribute.ONLY_POSITIVE));
        return request;
    }

    @Override
    public String getName() {
        return "Script Alert Notification";
    }

    @Override
    public void checkConfiguration() throws ConfigurationException {
        // ScriptRunner.check returns a message describing a problem with the path, or null. Any
        // non-null message rejects the configuration with that text.
        final String error = ScriptRunner.check(configuration.getString(CK_SCRIPT_PATH));
        if (error != null) {
            throw new ConfigurationException(error);
        }
    }
}
