/* Stand-in for the log server's plug-in API: an event notification. */
package org.zennoren.events.notifications;

public interface EventNotification {
    interface Factory<T extends EventNotification> {
        T create();
    }

    void execute(EventNotificationContext ctx) throws EventNotificationException;
}
