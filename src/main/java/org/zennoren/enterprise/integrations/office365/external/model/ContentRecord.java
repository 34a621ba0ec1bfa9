/*
 * Holds one entry of a content listing as Jackson reads it; the transport reads only contentId,
 * and the other properties stay as the API's strings without parsing.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One content blob the API lists as available; its records are fetched by contentId.
 */
@AutoValue
public abstract class ContentRecord {
    @JsonProperty("contentType")
    public abstract String contentType();

    @JsonProperty("contentId")
    public abstract String contentId();

    @JsonProperty("contentUri")
    public abstract String contentUri();

    @JsonProperty("contentCreated")
    public abstract String contentCreated();

    @JsonProperty("contentExpiration")
    public abstract String contentExpiratino();

    @JsonCreator
    public static ContentRecord create(@JsonProperty("contentType") String contentType,
                                       @JsonProperty("contentId") String contentId,
                                       @JsonProperty("contentUri") String contentUri,
                                       @JsonProperty("contentCreated") String contentCreated,
                                       @JsonProperty("contentExpiration") String contentExpiration) {
        return new AutoValue_ContentRecord(contentType, contentId, contentUri, contentCreated, contentExpiration);
    }
}
