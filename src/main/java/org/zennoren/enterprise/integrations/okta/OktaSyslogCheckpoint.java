package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import org.graylog2.inputs.persistence.InputStatusRecordData;
import org.joda.time.DateTime;

/**
 * The published time of the last event read; the next poll reads the events published after it.
 */
@AutoValue
@JsonTypeName("okta_syslog_checkpoint")
public abstract class OktaSyslogCheckpoint implements InputStatusRecordData {
    @JsonProperty("last_event_time")
    public abstract DateTime lastEventTime();

    @JsonCreator
    public static OktaSyslogCheckpoint create(@JsonProperty("last_event_time") DateTime lastEventTime) {
        return new AutoValue_OktaSyslogCheckpoint(lastEventTime);
    }
}
