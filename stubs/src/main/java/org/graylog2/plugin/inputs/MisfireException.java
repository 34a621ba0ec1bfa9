/* Stand-in for the log server's plug-in API: the error of an input or output that fails to start. */
package org.graylog2.plugin.inputs;

public class MisfireException extends Exception {
    public MisfireException(String message) {
        super(message);
    }

    public MisfireException(String message, Throwable cause) {
        super(message, cause);
    }

    public MisfireException(Throwable cause) {
        super(cause);
    }
}
