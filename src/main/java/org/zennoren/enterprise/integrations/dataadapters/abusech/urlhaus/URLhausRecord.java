/*
 * Immutable value that the adapter's CSV parser builds and Jackson turns into a map when the row
 * is stored, then reads back the same way on lookup. The snake_case JSON names become the keys of
 * the stored data document and of the lookup result map, so renaming one changes what stored rows
 * and lookup users see. Only lastOnline may be null.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * One row of the URLhaus feed, stored as the value of its URL.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = URLhausRecord.Builder.class)
public abstract class URLhausRecord {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("date_added")
    public abstract DateTime dateAdded();

    @JsonProperty("url")
    public abstract String url();

    @JsonProperty("url_status")
    public abstract String urlStatus();

    @Nullable
    @JsonProperty("last_online")
    public abstract DateTime lastOnline();

    @JsonProperty("threat")
    public abstract String threat();

    /**
     * Built by splitting the tags column on commas, so an empty column gives a list holding one
     * empty string.
     */
    @JsonProperty("tags")
    public abstract List<String> tags();

    @JsonProperty("urlhaus_link")
    public abstract String urlhausLink();

    @JsonProperty("reporter")
    public abstract String reporter();

    public static Builder builder() {
        return new AutoValue_URLhausRecord.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return builder();
        }

        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("date_added")
        public abstract Builder dateAdded(DateTime dateAdded);

        @JsonProperty("url")
        public abstract Builder url(String url);

        @JsonProperty("url_status")
        public abstract Builder urlStatus(String urlStatus);

        @JsonProperty("last_online")
        public abstract Builder lastOnline(@Nullable DateTime lastOnline);

        @JsonProperty("threat")
        public abstract Builder threat(String threat);

        @JsonProperty("tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty("urlhaus_link")
        public abstract Builder urlhausLink(String urlhausLink);

        @JsonProperty("reporter")
        public abstract Builder reporter(String reporter);

        public abstract URLhausRecord build();
    }
}
