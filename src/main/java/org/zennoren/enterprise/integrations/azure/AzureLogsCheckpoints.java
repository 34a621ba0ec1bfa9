/*
 * Input status record that AzureLogsTransport saves after each poll and reads back as the start of
 * the next fetch. The JSON type name and the read_until property are the stored form, so a record
 * written under other names would no longer match.
 */
package org.zennoren.enterprise.integrations.azure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import org.graylog2.inputs.persistence.InputStatusRecordData;
import org.joda.time.DateTime;

/**
 * The events before this time have been read.
 */
@AutoValue
@JsonTypeName("azure_log_checkpoint")
public abstract class AzureLogsCheckpoints implements InputStatusRecordData {
    @JsonProperty("read_until")
    public abstract DateTime readUntil();

    @JsonCreator
    public static AzureLogsCheckpoints create(@JsonProperty("read_until") DateTime readUntil) {
        return new AutoValue_AzureLogsCheckpoints(readUntil);
    }
}
