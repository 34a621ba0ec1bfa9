/*
 * Stores, per GCP log type, the time up to which the input has read that type's rows, and converts
 * between this record and an EnumMap keyed by GCPLogType. The transport turns a loaded record into
 * a map with times(), moves entries forward as it reads, and writes a new record back through
 * of(). Jackson builds the record through Builder, whose setters each take their own JSON key.
 * Each of the six log types handled has its own nullable field, so a type with no saved time
 * round-trips as null.
 */
package org.zennoren.enterprise.integrations.gcp;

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
import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;

/**
 * For each log type: its rows logged up to this time have been read (null: none read yet).
 */
@AutoValue
@JsonIgnoreProperties("type") // the host writes the subtype name as "type"
@JsonTypeName(GCPCheckPoints.TYPE)
@JsonDeserialize(builder = GCPCheckPoints.Builder.class)
public abstract class GCPCheckPoints implements InputStatusRecordData {
    /**
     * Subtype name under which the host stores this record; Builder.create() also presets type()
     * to it.
     */
    static final String TYPE = "GCP_log_checkpoint";

    public abstract String type();

    @Nullable
    public abstract DateTime vpcTime();

    @Nullable
    public abstract DateTime firewallTime();

    @Nullable
    public abstract DateTime auditActivityTime();

    @Nullable
    public abstract DateTime auditAccessTime();

    @Nullable
    public abstract DateTime auditSystemEventTime();

    @Nullable
    public abstract DateTime auditPolicyDeniedTime();

    /**
     * Always returns all six keys, mapping unread types to null, which EnumMap allows, so callers
     * test get(type) == null rather than containsKey. The map is new on each call, so edits to it
     * leave this record unchanged.
     */
    public Map<GCPLogType, DateTime> times() {
        final Map<GCPLogType, DateTime> times = new EnumMap<>(GCPLogType.class);
        times.put(GCPLogType.VPC_FLOW_LOGS, vpcTime());
        times.put(GCPLogType.FIREWALL_LOGS, firewallTime());
        times.put(GCPLogType.AUDIT_LOGS_ACTIVITY, auditActivityTime());
        times.put(GCPLogType.AUDIT_LOGS_DATA_ACCESS, auditAccessTime());
        times.put(GCPLogType.AUDIT_LOGS_SYSTEM_EVENT, auditSystemEventTime());
        times.put(GCPLogType.AUDIT_LOGS_POLICY_DENIED, auditPolicyDeniedTime());
        return times;
    }

    /**
     * Keys missing from times give null fields, so an empty map yields a record with every time
     * null, and of(cp.times()) reproduces cp.
     */
    public static GCPCheckPoints of(Map<GCPLogType, DateTime> times) {
        return Builder.create()
                .vpcTime(times.get(GCPLogType.VPC_FLOW_LOGS))
                .firewallTime(times.get(GCPLogType.FIREWALL_LOGS))
                .auditActivityTime(times.get(GCPLogType.AUDIT_LOGS_ACTIVITY))
                .auditAccessTime(times.get(GCPLogType.AUDIT_LOGS_DATA_ACCESS))
                .auditSystemEventTime(times.get(GCPLogType.AUDIT_LOGS_SYSTEM_EVENT))
                .auditPolicyDeniedTime(times.get(GCPLogType.AUDIT_LOGS_POLICY_DENIED))
                .build();
    }

    @AutoValue.Builder
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Presetting type lets build() succeed when the JSON carries no type or it is ignored,
            // since AutoValue's build() rejects an unset non-null property.
            return new AutoValue_GCPCheckPoints.Builder().type(TYPE);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("gcp_vpc_checkpoint")
        public abstract Builder vpcTime(@Nullable DateTime vpcTime);

        @JsonProperty("gcp_firewall_checkpoint")
        public abstract Builder firewallTime(@Nullable DateTime firewallTime);

        @JsonProperty("gcp_audit_activity_checkpoint")
        public abstract Builder auditActivityTime(@Nullable DateTime auditActivityTime);

        @JsonProperty("gcp_audit_data_access_checkpoint")
        public abstract Builder auditAccessTime(@Nullable DateTime auditAccessTime);

        @JsonProperty("gcp_audit_system_event_checkpoint")
        public abstract Builder auditSystemEventTime(@Nullable DateTime auditSystemEventTime);

        @JsonProperty("gcp_audit_policy_denied_checkpoint")
        public abstract Builder auditPolicyDeniedTime(@Nullable DateTime auditPolicyDeniedTime);

        public abstract GCPCheckPoints build();
    }
}
