/*
 * Content pack form of the script notification's settings, with the same five JSON properties and
 * the same type name as ScriptEventNotificationConfig. create builds it from JSON into an
 * immutable value. toNativeEntity turns it back into the native config through that class's
 * create, so every value carries over in both directions.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotificationConfig;

/**
 * The script notification's configuration as a content pack holds it.
 */
@AutoValue
@JsonTypeName(ScriptEventNotificationConfig.TYPE_NAME)
public abstract class ScriptEventNotificationConfigEntity implements EventNotificationConfigEntity {
    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("script_path")
    public abstract String scriptPath();

    @JsonProperty("script_args")
    public abstract List<String> scriptArgs();

    @JsonProperty("script_send_stdin")
    public abstract boolean scriptSendStdin();

    @JsonProperty("script_timeout")
    public abstract long scriptTimeout();

    @JsonCreator
    public static ScriptEventNotificationConfigEntity create(@JsonProperty("type") String type,
                                                             @JsonProperty("script_path") String scriptPath,
                                                             @JsonProperty("script_args") List<String> scriptArgs,
                                                             @JsonProperty("script_send_stdin") boolean scriptSendStdin,
                                                             @JsonProperty("script_timeout") long scriptTimeout) {
        // The argument list is copied into an immutable list, so the entity does not share the
        // caller's list.
        return new AutoValue_ScriptEventNotificationConfigEntity(type, scriptPath,
                ImmutableList.copyOf(scriptArgs), scriptSendStdin, scriptTimeout);
    }

    @Override
    public EventNotificationConfig toNativeEntity() {
        // Going through the native create rebuilds the argument list as an immutable copy again.
        return ScriptEventNotificationConfig.create(type(), scriptPath(), scriptArgs(), scriptSendStdin(), scriptTimeout());
    }
}
