/* Stand-in for the log server's plug-in API: an event notification's configuration, typed by name in JSON. */
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface EventNotificationConfig {
    String type();

    ValidationResult validate();

    EventNotificationConfigEntity toContentPackEntity();
}
