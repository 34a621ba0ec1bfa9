/*
 * Holds the descriptive fields for one looked-up IP, read from JSON: location, organisation,
 * reverse DNS, ASN, a Tor flag, category and OS. Jackson fills it through the nested builder. It
 * matches each JSON key to the setter with the same @JsonProperty name and calls build() once all
 * keys are read; code can also start from builder(). Every property is nullable, so a key missing
 * from the JSON leaves its accessor returning null. The FIELD_ constants repeat the JSON key names
 * as plain strings.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("Metadata")
@JsonDeserialize(builder = AutoValue_Metadata.Builder.class)
@AutoValue
public abstract class Metadata {

    @JsonProperty("country")
    @Nullable
    public abstract String country();

    @JsonProperty("country_code")
    @Nullable
    public abstract String countryCode();

    @JsonProperty("city")
    @Nullable
    public abstract String city();

    @JsonProperty("region")
    @Nullable
    public abstract String region();

    @JsonProperty("organization")
    @Nullable
    public abstract String organization();

    @JsonProperty("rdns")
    @Nullable
    public abstract String rdns();

    @JsonProperty("asn")
    @Nullable
    public abstract String asn();

    /**
     * Boxed so it can hold null, although the builder setter takes a primitive: any value set
     * through that setter is never null, while an unset value stays null.
     */
    @JsonProperty("tor")
    @Nullable
    public abstract Boolean tor();

    @JsonProperty("category")
    @Nullable
    public abstract String category();

    @JsonProperty("os")
    @Nullable
    public abstract String os();

    /**
     * Presets tor to false, so an instance built from here without a tor() call reports false
     * rather than null.
     */
    public static Metadata.Builder builder() {
        return new AutoValue_Metadata.Builder()
                .tor(false);
    }

    /**
     * Unknown JSON keys are skipped rather than failing deserialization, so extra fields in a
     * response do not stop parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("country")
        public abstract Metadata.Builder country(final String country);

        @JsonProperty("country_code")
        public abstract Metadata.Builder countryCode(final String countryCode);

        @JsonProperty("city")
        public abstract Metadata.Builder city(final String city);

        @JsonProperty("region")
        public abstract Metadata.Builder region(final String region);

        @JsonProperty("organization")
        public abstract Metadata.Builder organization(final String organization);

        @JsonProperty("rdns")
        public abstract Metadata.Builder rdns(final String rdns);

        @JsonProperty("asn")
        public abstract Metadata.Builder asn(final String asn);

        @JsonProperty("tor")
        public abstract Metadata.Builder tor(final boolean tor);

        @JsonProperty("category")
        public abstract Metadata.Builder category(final String category);

        @JsonProperty("os")
        public abstract Metadata.Builder os(final String os);

        public abstract Metadata build();
    }

    /**
     * Each constant equals the JSON key of the matching property; for example, FIELD_COUNTRY_CODE
     * is "country_code" for countryCode().
     */
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_REGION = "region";
    public static final String FIELD_ORGANIZATION = "organization";
    public static final String FIELD_RDNS = "rdns";
    public static final String FIELD_ASN = "asn";
    public static final String FIELD_TOR = "tor";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_OS = "os";
}
