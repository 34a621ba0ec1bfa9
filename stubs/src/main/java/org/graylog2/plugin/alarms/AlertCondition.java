/* Stand-in for the log server's plug-in API: an alert condition and the result of checking it. */
package org.graylog2.plugin.alarms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;

import java.util.List;
import java.util.Map;

public interface AlertCondition {
    /**
     * In the public API CheckResult is an interface that also reports the triggered condition;
     * here it is a plain value class.
     */
    class CheckResult {
        private final String resultDescription;
        private final DateTime triggeredAt;
        private final List<Map<String, Object>> matchingMessages;

        @JsonCreator
        public CheckResult(@JsonProperty("result_description") String resultDescription,
                           @JsonProperty("triggered_at") DateTime triggeredAt,
                           @JsonProperty("matching_messages") List<Map<String, Object>> matchingMessages) {
            this.resultDescription = resultDescription;
            this.triggeredAt = triggeredAt;
            this.matchingMessages = matchingMessages;
        }

        @JsonProperty("result_description")
        public String getResultDescription() {
            return resultDescription;
        }

        @JsonProperty("triggered_at")
        public DateTime getTriggeredAt() {
            return triggeredAt;
        }

        @JsonProperty("matching_messages")
        public List<Map<String, Object>> getMatchingMessages() {
            return matchingMessages;
        }
    }
}
