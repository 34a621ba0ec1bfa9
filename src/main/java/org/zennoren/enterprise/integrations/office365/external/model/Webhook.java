/*
 * The webhook block of a subscription, read by Jackson; address, authId and expiration are
 * required and kept as strings.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class Webhook {
    @JsonProperty("address")
    public abstract String address();

    @JsonProperty("authId")
    public abstract String authId();

    @JsonProperty("expiration")
    public abstract String expiration();

    /**
     * Only status may be missing; a webhook lacking any of the three other properties fails to
     * deserialize, and with it the subscription that holds it.
     */
    @Nullable
    @JsonProperty("status")
    public abstract String status();

    @JsonCreator
    public static Webhook create(@JsonProperty("address") String address,
                                 @JsonProperty("authId") String authId,
                                 @JsonProperty("expiration") String expiration,
                                 @JsonProperty("status") @Nullable String status) {
        return new AutoValue_Webhook(address, authId, expiration, status);
    }
}
