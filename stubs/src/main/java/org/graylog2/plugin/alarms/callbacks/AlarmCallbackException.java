/* Stand-in for the log server's plug-in API: an alarm callback's failure. */
package org.graylog2.plugin.alarms.callbacks;

public class AlarmCallbackException extends Exception {
    public AlarmCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
