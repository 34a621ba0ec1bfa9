/*
 * Models the raw observation block of a lookup response. It holds scanned port and protocol pairs,
 * web request paths and user agents, and lists of JA3 and HASSH fingerprints, each with the port
 * it was seen on. Jackson deserializes the outer object and each nested type through its own
 * AutoValue builder, mapping keys by @JsonProperty and skipping unknown keys. The four top-level
 * parts are nullable, but inside a Scan, JA3 or HASSH entry both fields are required, so an entry
 * missing one fails the whole parse. The closing constants give the key names, including prefixed
 * names for per-list values.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("RawData")
@JsonDeserialize(builder = AutoValue_RawData.Builder.class)
@AutoValue
public abstract class RawData {

    /**
     * Null when the JSON has no "scan" key, while an empty JSON array gives an empty list, so
     * callers need to handle both cases.
     */
    @JsonProperty("scan")
    @Nullable
    public abstract List<Scan> scan();

    @JsonProperty("web")
    @Nullable
    public abstract Web web();

    @JsonProperty("ja3")
    @Nullable
    public abstract List<JA3> ja3();

    @JsonProperty("hassh")
    @Nullable
    public abstract List<HASSH> hassh();

    public static RawData.Builder builder() {
        return new AutoValue_RawData.Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("scan")
        public abstract Builder scan(final List<Scan> scan);

        @JsonProperty("web")
        public abstract Builder web(final Web web);

        @JsonProperty("ja3")
        public abstract Builder ja3(final List<JA3> ja3);

        @JsonProperty("hassh")
        public abstract Builder hassh(final List<HASSH> hassh);

        public abstract RawData build();
    }

    /**
     * One scanned port and protocol pair; neither is nullable, so an entry lacking "port" or
     * "protocol" makes its build() throw and deserialization fail.
     */
    @JsonAutoDetect
    @JsonTypeName("Scan")
    @JsonDeserialize(builder = AutoValue_RawData_Scan.Builder.class)
    @AutoValue
    public abstract static class Scan{
        @JsonProperty("port")
        public abstract int port();

        @JsonProperty("protocol")
        public abstract String protocol();

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("port")
            public abstract Builder port(final int port);

            @JsonProperty("protocol")
            public abstract Builder protocol(final String protocol);

            public abstract Scan build();
        }
    }

    /**
     * Both lists are nullable, so a "web" object with neither key still builds, with both
     * accessors returning null.
     */
    @JsonAutoDetect
    @JsonTypeName("Web")
    @JsonDeserialize(builder = AutoValue_RawData_Web.Builder.class)
    @AutoValue
    public abstract static class Web{
        @JsonProperty("paths")
        @Nullable
        public abstract List<String> paths();

        /**
         * The JSON key is the all-lowercase "useragents" while the accessor is camel case; the
         * setter carries the same key so reading matches.
         */
        @JsonProperty("useragents")
        @Nullable
        public abstract List<String> userAgents();

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("paths")
            public abstract Builder paths(final List<String> paths);

            @JsonProperty("useragents")
            public abstract Builder userAgents(final List<String> userAgents);

            public abstract Web build();
        }
    }

    /**
     * One JA3 fingerprint with the port it was seen on; as with Scan, both fields are required for
     * build() to succeed.
     */
    @JsonAutoDetect
    @JsonTypeName("JA3")
    @JsonDeserialize(builder = AutoValue_RawData_JA3.Builder.class)
    @AutoValue
    public abstract static class JA3 {

        @JsonProperty("fingerprint")
        public abstract String fingerprint();

        @JsonProperty("port")
        public abstract int port();

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("fingerprint")
            public abstract Builder fingerprint(final String fingerprint);

            @JsonProperty("port")
            public abstract Builder port(final int port);

            public abstract JA3 build();
        }
    }

    /**
     * Same shape and rules as JA3, with a required fingerprint string and port, holding HASSH
     * fingerprints.
     */
    @JsonAutoDetect
    @JsonTypeName("HASSH")
    @JsonDeserialize(builder = AutoValue_RawData_HASSH.Builder.class)
    @AutoValue
    public abstract static class HASSH {

        @JsonProperty("fingerprint")
        public abstract String fingerprint();

        @JsonProperty("port")
        public abstract int port();

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("fingerprint")
            public abstract Builder fingerprint(final String fingerprint);

            @JsonProperty("port")
            public abstract Builder port(final int port);

            public abstract HASSH build();
        }
        
    }

    /**
     * Plain key names shared across the nested types; FIELD_PORT and FIELD_FINGERPRINT each name a
     * property in more than one of them.
     */
    public static final String FIELD_SCAN = "scan";
    public static final String FIELD_WEB = "web";
    public static final String FIELD_JA_3 = "ja3";
    public static final String FIELD_HASSH = "hassh";
    public static final String FIELD_PORT = "port";
    public static final String FIELD_PROTOCOL = "protocol";
    public static final String FIELD_PATHS = "paths";
    public static final String FIELD_USERAGENTS = "useragents";
    public static final String FIELD_FINGERPRINT = "fingerprint";

    /**
     * Prefixes used to form the combined names below, keeping the scan, HASSH and JA3 port names
     * distinct from one another.
     */
    public static final String PREFIX_SCAN_FIELDS = "scan_";
    public static final String PREFIX_HASSH_FIELDS = "hassh_";
    public static final String PREFIX_JA_3_FIELDS = "ja3_";

    /**
     * Each name joins a prefix and a plural; for example, "scan_" plus "ports" gives "scan_ports",
     * and the JA3 prefix gives "ja3_fingerprints".
     */
    public static final String FIELD_SCAN_PORTS = PREFIX_SCAN_FIELDS + "ports";
    public static final String FIELD_SCAN_PROTOCOLS = PREFIX_SCAN_FIELDS + "protocols";
    public static final String FIELD_HASSH_PORTS = PREFIX_HASSH_FIELDS + "ports";
    public static final String FIELD_HASSH_FINGERPRINTS = PREFIX_HASSH_FIELDS + "fingerprints";
    public static final String FIELD_JA_3_PORTS = PREFIX_JA_3_FIELDS + "ports";
    public static final String FIELD_JA_3_FINGERPRINTS = PREFIX_JA_3_FIELDS + "fingerprints";
}
