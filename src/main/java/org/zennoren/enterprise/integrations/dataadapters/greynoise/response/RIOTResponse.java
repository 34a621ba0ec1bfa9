/*
 * Models one JSON result of a lookup keyed by an IP address. It holds the IP, a required riot
 * flag, and optional text such as category, name, explanation, trust level and reference. Jackson
 * builds it through the nested AutoValue builder, calling the setter whose @JsonProperty matches
 * each key and then build(). ip and riot are not nullable, so build() fails when either was never
 * set, while every other property may stay null.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("RIOTResponse")
@JsonDeserialize(builder = AutoValue_RIOTResponse.Builder.class)
@AutoValue
public abstract class RIOTResponse {

    @JsonProperty("ip")
    public abstract String ip();

    /**
     * A primitive with no preset value, so the JSON must carry "riot" or the builder's build()
     * fails on a missing required property.
     */
    @JsonProperty("riot")
    public abstract boolean riot();

    @JsonProperty("category")
    @Nullable
    public abstract String category();

    @JsonProperty("name")
    @Nullable
    public abstract String name();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("explanation")
    @Nullable
    public abstract String explanation();

    @JsonProperty("last_updated")
    @Nullable
    public abstract String lastUpdated();

    @JsonProperty("logo_url")
    @Nullable
    public abstract String logoUrl();

    @JsonProperty("reference")
    @Nullable
    public abstract String reference();

    @JsonProperty("trust_level")
    @Nullable
    public abstract String trustLevel();

    /**
     * Returns a builder with nothing preset, so callers must set both ip and riot before calling
     * build().
     */
    public static RIOTResponse.Builder builder() {
        return new AutoValue_RIOTResponse.Builder();
    }

    /**
     * Carries no ignoreUnknown setting, so the ObjectMapper's own configuration decides what
     * happens to a JSON key with no matching setter.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("ip")
        public abstract Builder ip(final String ip);

        @JsonProperty("riot")
        public abstract Builder riot(final boolean riot);

        @JsonProperty("category")
        public abstract Builder category(final String category);

        @JsonProperty("name")
        public abstract Builder name(final String name);

        @JsonProperty("description")
        public abstract Builder description(final String description);

        @JsonProperty("explanation")
        public abstract Builder explanation(final String explanation);

        @JsonProperty("last_updated")
        public abstract Builder lastUpdated(final String lastUpdated);

        @JsonProperty("logo_url")
        public abstract Builder logoUrl(final String logoUrl);

        @JsonProperty("reference")
        public abstract Builder reference(final String reference);

        @JsonProperty("trust_level")
        public abstract Builder trustLevel(final String trustLevel);

        public abstract RIOTResponse build();
    }

    /**
     * Each constant is the JSON key of the matching accessor; for example, FIELD_LAST_UPDATED is
     * "last_updated" for lastUpdated().
     */
    public static final String FIELD_IP = "ip";
    public static final String FIELD_RIOT = "riot";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_EXPLANATION = "explanation";
    public static final String FIELD_LAST_UPDATED = "last_updated";
    public static final String FIELD_LOGO_URL = "logo_url";
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_TRUST_LEVEL = "trust_level";
}
