/*
 * Persists the Office 365 input's reading progress as input status data, serialised under the
 * o365_syslog_checkpoint type name.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.graylog2.inputs.persistence.InputStatusRecordData;
import org.joda.time.DateTime;

/**
 * For each content type (by its API name): the content created before this time has been read.
 */
@AutoValue
@JsonTypeName("o365_syslog_checkpoint")
public abstract class O365Checkpoints implements InputStatusRecordData {
    @JsonProperty("content_type_checkpoints")
    public abstract Map<String, DateTime> readUntil();

    @JsonCreator
    public static O365Checkpoints create(@JsonProperty("content_type_checkpoints") Map<String, DateTime> readUntil) {
        // The copy is immutable and detached from the caller's map, and Guava's copyOf throws on
        // null keys or values.
        return new AutoValue_O365Checkpoints(ImmutableMap.copyOf(readUntil));
    }
}
