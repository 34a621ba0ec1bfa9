/* Stand-in for the log server's events API: an event raised by an event definition. */
package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;

import java.util.Map;

public class EventDto {
    @JsonProperty("id")
    public String id;
    @JsonProperty("event_definition_id")
    public String eventDefinitionId;
    @JsonProperty("timestamp")
    public DateTime timestamp;
    @JsonProperty("message")
    public String message;
    @JsonProperty("source")
    public String source;
    @JsonProperty("key")
    public String key;
    @JsonProperty("priority")
    public long priority;
    @JsonProperty("alert")
    public boolean alert;
    @JsonProperty("fields")
    public Map<String, String> fields;
}
