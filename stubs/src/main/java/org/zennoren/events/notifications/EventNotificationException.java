/* Stand-in for the log server's plug-in API: an event notification's failure. */
package org.zennoren.events.notifications;

public class EventNotificationException extends Exception {
    public EventNotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
