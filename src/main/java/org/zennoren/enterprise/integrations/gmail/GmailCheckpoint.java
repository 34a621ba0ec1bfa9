/*
 * Holds the single time up to which GmailTransport has read the Gmail log rows, stored under the
 * key gmail_checkpoint.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import org.graylog2.inputs.persistence.InputStatusRecordData;
import org.joda.time.DateTime;

/**
 * The Gmail log rows up to this time have been read.
 */
@AutoValue
@JsonTypeName("Gmail_log_checkpoint")
public abstract class GmailCheckpoint implements InputStatusRecordData {
    @JsonProperty("gmail_checkpoint")
    public abstract DateTime readUntil();

    @JsonCreator
    public static GmailCheckpoint create(@JsonProperty("gmail_checkpoint") DateTime readUntil) {
        return new AutoValue_GmailCheckpoint(readUntil);
    }
}
