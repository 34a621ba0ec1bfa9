/*
 * Immutable value for one ThreatFox indicator, read from JSON through its AutoValue Builder.
 * Jackson obtains the builder from Builder.create, sets each property under its snake_case name
 * and then calls build. Every property except last_seen_utc is required, so build fails when any
 * other is absent.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * One row of the ThreatFox feed, stored as the value of its indicator.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = ThreatFoxRecord.Builder.class)
public abstract class ThreatFoxRecord {
    /**
     * Deserialized as a Joda DateTime, which requires the mapper to support Joda types.
     */
    @JsonProperty("first_seen_utc")
    public abstract DateTime firstSeenUtc();

    /**
     * The feed's indicator id, kept as a string.
     */
    @JsonProperty("ioc_id")
    public abstract String iocId();

    @JsonProperty("ioc_value")
    public abstract String iocValue();

    @JsonProperty("ioc_type")
    public abstract String iocType();

    @JsonProperty("threat_type")
    public abstract String threatType();

    @JsonProperty("fk_malware")
    public abstract String fkMalware();

    /**
     * Required even when the indicator has no aliases. An absent or null list fails the build, so
     * an empty list must be given.
     */
    @JsonProperty("malware_alias")
    public abstract List<String> malwareAlias();

    @JsonProperty("malware_printable")
    public abstract String malwarePrintable();

    /**
     * The only nullable property, left null when the JSON omits it.
     */
    @Nullable
    @JsonProperty("last_seen_utc")
    public abstract DateTime lastSeenUtc();

    /**
     * A primitive with no default, so a missing confidence_level is not treated as 0 and build
     * fails instead.
     */
    @JsonProperty("confidence_level")
    public abstract int confidenceLevel();

    @JsonProperty("reference")
    public abstract String reference();

    @JsonProperty("tags")
    public abstract List<String> tags();

    /**
     * Also a primitive with no default, so it must be present.
     */
    @JsonProperty("anonymous")
    public abstract boolean anonymous();

    @JsonProperty("reporter")
    public abstract String reporter();

    public static Builder builder() {
        return new AutoValue_ThreatFoxRecord.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * The JsonCreator entry point Jackson uses. It starts from an empty builder with no
         * defaults.
         */
        @JsonCreator
        public static Builder create() {
            return builder();
        }

        @JsonProperty("first_seen_utc")
        public abstract Builder firstSeenUtc(DateTime firstSeenUtc);

        @JsonProperty("ioc_id")
        public abstract Builder iocId(String iocId);

        @JsonProperty("ioc_value")
        public abstract Builder iocValue(String iocValue);

        @JsonProperty("ioc_type")
        public abstract Builder iocType(String iocType);

        @JsonProperty("threat_type")
        public abstract Builder threatType(String threatType);

        @JsonProperty("fk_malware")
        public abstract Builder fkMalware(String fkMalware);

        @JsonProperty("malware_alias")
        public abstract Builder malwareAlias(List<String> malwareAlias);

        @JsonProperty("malware_printable")
        public abstract Builder malwarePrintable(String malwarePrintable);

        /**
         * Accepts null, matching the nullable getter.
         */
        @JsonProperty("last_seen_utc")
        public abstract Builder lastSeenUtc(@Nullable DateTime lastSeenUtc);

        @JsonProperty("confidence_level")
        public abstract Builder confidenceLevel(int confidenceLevel);

        @JsonProperty("reference")
        public abstract Builder reference(String reference);

        @JsonProperty("tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty("anonymous")
        public abstract Builder anonymous(boolean anonymous);

        @JsonProperty("reporter")
        public abstract Builder reporter(String reporter);

        /**
         * Throws IllegalStateException naming every required property that was left unset.
         */
        public abstract ThreatFoxRecord build();
    }
}
