/*
 * Keeps a read-up-to time for each of six Google Workspace log types and converts between this
 * record and an EnumMap keyed by WorkspaceLogType. times() gives a mutable map whose entries can
 * be advanced, and of() builds a new record from such a map. Jackson rebuilds stored records
 * through Builder, whose setters map each time to a workspace_*_checkpoint key; a null field means
 * that type has not been read.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStatusRecordData;
import org.joda.time.DateTime;
import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;

/**
 * For each log type: its activities up to this time have been read (null: none read yet).
 */
@AutoValue
@JsonIgnoreProperties("type") // the host writes the subtype name as "type"
@JsonTypeName(WorkspaceCheckpoints.TYPE)
@JsonDeserialize(builder = WorkspaceCheckpoints.Builder.class)
public abstract class WorkspaceCheckpoints implements InputStatusRecordData {
    /**
     * Name under which the host keeps this subtype; the builder presets type() with it.
     */
    static final String TYPE = "Workspace_log_checkpoint";

    public abstract String type();

    @Nullable
    public abstract DateTime driveTime();

    @Nullable
    public abstract DateTime adminTime();

    @Nullable
    public abstract DateTime loginTime();

    @Nullable
    public abstract DateTime tokenTime();

    @Nullable
    public abstract DateTime messageTrackingTime();

    @Nullable
    public abstract DateTime calendarTime();

    /**
     * Puts all six types in, with null for unread ones, so get(type) == null rather than a missing
     * key marks an unread type; the returned EnumMap is new on each call.
     */
    public Map<WorkspaceLogType, DateTime> times() {
        final Map<WorkspaceLogType, DateTime> times = new EnumMap<>(WorkspaceLogType.class);
        times.put(WorkspaceLogType.DRIVE_ACTIVITY_LOGS, driveTime());
        times.put(WorkspaceLogType.ADMIN_ACTIVITY_LOGS, adminTime());
        times.put(WorkspaceLogType.LOGIN_ACTIVITY_LOGS, loginTime());
        times.put(WorkspaceLogType.AUTHORIZATION_TOKEN_LOGS, tokenTime());
        times.put(WorkspaceLogType.MESSAGE_TRACKING_LOGS, messageTrackingTime());
        times.put(WorkspaceLogType.CALENDAR_ACTIVITY_LOGS, calendarTime());
        return times;
    }

    /**
     * Absent keys become null fields; for example, of(new EnumMap<>(WorkspaceLogType.class)) gives
     * a record with every time null, and of(r.times()) equals r.
     */
    public static WorkspaceCheckpoints of(Map<WorkspaceLogType, DateTime> times) {
        return Builder.create()
                .driveTime(times.get(WorkspaceLogType.DRIVE_ACTIVITY_LOGS))
                .adminTime(times.get(WorkspaceLogType.ADMIN_ACTIVITY_LOGS))
                .loginTime(times.get(WorkspaceLogType.LOGIN_ACTIVITY_LOGS))
                .tokenTime(times.get(WorkspaceLogType.AUTHORIZATION_TOKEN_LOGS))
                .messageTrackingTime(times.get(WorkspaceLogType.MESSAGE_TRACKING_LOGS))
                .calendarTime(times.get(WorkspaceLogType.CALENDAR_ACTIVITY_LOGS))
                .build();
    }

    @AutoValue.Builder
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // AutoValue's build() throws if a non-null property was never set, so presetting type
            // keeps builds working when the incoming JSON has no usable type.
            return new AutoValue_WorkspaceCheckpoints.Builder().type(TYPE);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        /**
         * Each setter reads its own JSON key, so these names must stay as stored records have
         * them.
         */
        @JsonProperty("workspace_drive_checkpoint")
        public abstract Builder driveTime(@Nullable DateTime driveTime);

        @JsonProperty("workspace_admin_checkpoint")
        public abstract Builder adminTime(@Nullable DateTime adminTime);

        @JsonProperty("workspace_login_checkpoint")
        public abstract Builder loginTime(@Nullable DateTime loginTime);

        @JsonProperty("workspace_auth_token_checkpoint")
        public abstract Builder tokenTime(@Nullable DateTime tokenTime);

        @JsonProperty("workspace_message_tracking_checkpoint")
        public abstract Builder messageTrackingTime(@Nullable DateTime messageTrackingTime);

        @JsonProperty("workspace_calendar_checkpoint")
        public abstract Builder calendarTime(@Nullable DateTime calendarTime);

        public abstract WorkspaceCheckpoints build();
    }
}
