/*
 * One subscription from the list or start call. The transport reads contentType and status, and
 * counts a subscription as running only when status is "enabled".
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class Subscription {
    @JsonProperty("contentType")
    public abstract String contentType();

    @JsonProperty("status")
    public abstract String status();

    /**
     * The webhook may be absent or null in the API answer, while AutoValue requires the two other
     * properties.
     */
    @Nullable
    @JsonProperty("webhook")
    public abstract Webhook webhook();

    @JsonCreator
    public static Subscription create(@JsonProperty("contentType") String contentType,
                                      @JsonProperty("status") String status,
                                      @JsonProperty("webhook") @Nullable Webhook webhook) {
        return new AutoValue_Subscription(contentType, status, webhook);
    }
}
