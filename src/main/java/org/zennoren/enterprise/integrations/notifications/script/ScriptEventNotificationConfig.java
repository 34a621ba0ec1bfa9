/*
 * Holds the script notification's settings as an immutable value bound to JSON. create builds it
 * from JSON, and validate checks the script file and the timeout. toContentPackEntity copies all
 * five values into the content pack form, which converts back through this class's create.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotificationConfig;

@AutoValue
@JsonTypeName(ScriptEventNotificationConfig.TYPE_NAME)
public abstract class ScriptEventNotificationConfig implements EventNotificationConfig {
    /**
     * Shared with the content pack entity, so both serialise under the same type name.
     */
    public static final String TYPE_NAME = "script-notification-v1";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("script_path")
    public abstract String scriptPath();

    @JsonProperty("script_args")
    public abstract List<String> scriptArgs();

    @JsonProperty("script_send_stdin")
    public abstract boolean scriptSendStdin();

    /**
     * Milliseconds, since ScriptRunner.run waits that long.
     */
    @JsonProperty("script_timeout")
    public abstract long scriptTimeout();

    /**
     * Missing arguments mean none.
     */
    @JsonCreator
    public static ScriptEventNotificationConfig create(@JsonProperty("type") String type,
                                                       @JsonProperty("script_path") String scriptPath,
                                                       @JsonProperty("script_args") List<String> scriptArgs,
                                                       @JsonProperty("script_send_stdin") boolean scriptSendStdin,
                                                       @JsonProperty("script_timeout") long scriptTimeout) {
        // A null argument list becomes an empty one, and any other list is copied into an
        // immutable list, so later changes to the caller's list do not reach this config. Missing
        // boolean or timeout properties arrive as Jackson's primitive defaults, false and 0.
        return new AutoValue_ScriptEventNotificationConfig(type, scriptPath,
                scriptArgs == null ? ImmutableList.of() : ImmutableList.copyOf(scriptArgs), scriptSendStdin, scriptTimeout);
    }

    @Override
    public ValidationResult validate() {
        final ValidationResult result = new ValidationResult();
        // check reports a blank path, a path that is not a regular file, or one that is not
        // executable. It reads the file system at the moment of validation, so the result can
        // change later.
        final String error = ScriptRunner.check(scriptPath());
        if (error != null) {
            result.addError("script_path", error);
        }
        // Zero is rejected along with negative values; a JSON config without script_timeout ends
        // up here. Both errors can be reported together.
        if (scriptTimeout() <= 0) {
            result.addError("script_timeout", "The timeout must be positive");
        }
        return result;
    }

    @Override
    public EventNotificationConfigEntity toContentPackEntity() {
        return ScriptEventNotificationConfigEntity.create(type(), scriptPath(), scriptArgs(), scriptSendStdin(), scriptTimeout());
    }
}
