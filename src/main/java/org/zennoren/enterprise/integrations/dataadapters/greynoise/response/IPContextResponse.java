package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents a GreyNoise IP context lookup result with context information about an IP address.
 */
@JsonAutoDetect
@JsonTypeName("IPContextResponse")
@JsonDeserialize(builder = AutoValue_IPContextResponse.Builder.class)
@AutoValue
public abstract class IPContextResponse {

    /**
     * These constants are the JSON keys for both the accessors and the builder setters. Changing
     * one renames the key for reading and writing together.
     */
    public static final String FIELD_IP = "ip";
    public static final String FIELD_SEEN = "seen";
    public static final String FIELD_CLASSIFICATION = "classification";
    public static final String FIELD_FIRST_SEEN = "first_seen";
    public static final String FIELD_LAST_SEEN = "last_seen";
    public static final String FIELD_ACTOR = "actor";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_SPOOFABLE = "spoofable";
    public static final String FIELD_BOT = "bot";
    public static final String FIELD_CVE = "cve";
    public static final String FIELD_VPN = "vpn";
    public static final String FIELD_VPN_SERVICE = "vpn_service";
    public static final String FIELD_METADATA = "metadata";
    public static final String FIELD_RAW_DATA = "raw_data";

    /**
     * Return a new builder with default values spoofable, vpn and bot values set to false.
     *
     * @return a pre configured {@link Builder}.
     */
    public static Builder builder() {
        // These defaults apply only to builders created by this method. @JsonDeserialize names the
        // builder class directly rather than going through here.
        return new AutoValue_IPContextResponse.Builder()
                .spoofable(false)
                .vpn(false)
                .bot(false);
    }

    /**
     * IP address you have requested to check.
     */
    @JsonProperty(FIELD_IP)
    public abstract String ip();

    /**
     * Whether GreyNoise has seen the IP.
     */
    @JsonProperty(FIELD_SEEN)
    public abstract boolean seen();

    /**
     * This value classifies the intentions of the IP, e.g. <b>benign</b>, <b>unknown</b>, or <b>malicious</b>.
     */
    @Nullable
    @JsonProperty(FIELD_CLASSIFICATION)
    public abstract String classification();

    /**
     * This value shows the first time GreyNoise saw this IP.
     */
    @Nullable
    @JsonProperty(FIELD_FIRST_SEEN)
    public abstract String firstSeen();

    /**
     * This value shows the last time GreyNoise saw this IP.
     */
    @Nullable
    @JsonProperty(FIELD_LAST_SEEN)
    public abstract String lastSeen();

    /**
     * Specifies the organization or company responsible for the source IP.
     */
    @Nullable
    @JsonProperty(FIELD_ACTOR)
    public abstract String actor();

    /**
     * Array of tags that GreyNoise has applied to the IP address.
     */
    @Nullable
    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    /**
     * This value represents whether the IP is spoofable.
     */
    @Nullable
    @JsonProperty(FIELD_SPOOFABLE)
    public abstract Boolean spoofable();

    /**
     * This value identifies if the IP is known to be part of a botnet.
     */
    @Nullable
    @JsonProperty(FIELD_BOT)
    public abstract Boolean bot();

    /**
     * Array of CVEs associated with this IP.
     */
    @Nullable
    @JsonProperty(FIELD_CVE)
    public abstract List<String> cve();

    /**
     * This value identifies if the IP is known to be part of a VPN service.
     */
    @Nullable
    @JsonProperty(FIELD_VPN)
    public abstract Boolean vpn();

    /**
     * Specific VPN services impacted by this IP.
     */
    @Nullable
    @JsonProperty(FIELD_VPN_SERVICE)
    public abstract String vpnService();

    /**
     * Metadata about the IP.
     */
    @Nullable
    @JsonProperty(FIELD_METADATA)
    public abstract Metadata metadata();

    /**
     * Detailed information about the IP beyond just the metadata, such as scanned ports, web paths, user agents, JA3 and HASSH fingerprints.
     */
    @Nullable
    @JsonProperty(FIELD_RAW_DATA)
    public abstract RawData rawData();

    /**
     * Unknown keys in a payload are skipped instead of failing deserialization, so extra fields in
     * a response do not break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_IP)
        public abstract Builder ip(String ip);

        @JsonProperty(FIELD_SEEN)
        public abstract Builder seen(boolean seen);

        @JsonProperty(FIELD_CLASSIFICATION)
        public abstract Builder classification(String classification);

        @JsonProperty(FIELD_FIRST_SEEN)
        public abstract Builder firstSeen(String firstSeen);

        @JsonProperty(FIELD_LAST_SEEN)
        public abstract Builder lastSeen(String lastSeen);

        @JsonProperty(FIELD_ACTOR)
        public abstract Builder actor(String actor);

        /**
         * The list is stored as given. Null and an empty list stay distinct.
         */
        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        /**
         * Takes a primitive boolean although the accessor returns a nullable Boolean. The value
         * can be null only if this setter is never called, and the same holds for vpn and bot.
         */
        @JsonProperty(FIELD_SPOOFABLE)
        public abstract Builder spoofable(boolean spoofable);

        @JsonProperty(FIELD_CVE)
        public abstract Builder cve(List<String> cve);

        @JsonProperty(FIELD_VPN)
        public abstract Builder vpn(boolean vpn);

        @JsonProperty(FIELD_BOT)
        public abstract Builder bot(boolean bot);

        @JsonProperty(FIELD_VPN_SERVICE)
        public abstract Builder vpnService(String vpnService);

        @JsonProperty(FIELD_METADATA)
        public abstract Builder metadata(Metadata metadata);

        @JsonProperty(FIELD_RAW_DATA)
        public abstract Builder rawData(RawData rawData);

        public abstract IPContextResponse build();
    }
}
