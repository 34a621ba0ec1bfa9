package org.zennoren.enterprise.integrations.dataadapters.dto;

import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

/**
 * One stored lookup row: the key, its record and when the row was last written.
 */
@AutoValue
public abstract class LookupStorageDto {
    public abstract String key();

    public abstract Object data();

    public abstract DateTime updatedAt();

    public static Builder builder() {
        return new AutoValue_LookupStorageDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder key(String key);

        public abstract Builder data(Object data);

        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract LookupStorageDto build();
    }
}
