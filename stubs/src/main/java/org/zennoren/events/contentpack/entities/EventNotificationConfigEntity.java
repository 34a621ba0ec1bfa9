/* Stand-in for the log server's plug-in API: a notification configuration in a content pack, typed by name in JSON. */
package org.zennoren.events.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.zennoren.events.notifications.EventNotificationConfig;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventNotificationConfigEntity {
    String type();

    EventNotificationConfig toNativeEntity();
}
