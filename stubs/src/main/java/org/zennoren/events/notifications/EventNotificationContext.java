/* Stand-in for the log server's plug-in API: what a notification is run with: its configuration and the event. */
package org.zennoren.events.notifications;

import org.zennoren.events.event.EventDto;

public class EventNotificationContext {
    private final EventNotificationConfig notificationConfig;
    private final EventDto event;

    public EventNotificationContext(EventNotificationConfig notificationConfig, EventDto event) {
        this.notificationConfig = notificationConfig;
        this.event = event;
    }

    public EventNotificationConfig notificationConfig() {
        return notificationConfig;
    }

    public EventDto event() {
        return event;
    }
}
