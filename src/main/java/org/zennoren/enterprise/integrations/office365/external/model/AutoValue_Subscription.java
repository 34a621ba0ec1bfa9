/*
 * An immutable subscription value with required contentType and status and an optional webhook; a
 * null required field makes the constructor throw NullPointerException. equals and hashCode cover
 * all three fields, treat two null webhooks as equal and hash a null webhook as 0.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Subscription extends Subscription {

  private final String contentType;

  private final String status;

  @Nullable
  private final Webhook webhook;

  AutoValue_Subscription(
      String contentType,
      String status,
      @Nullable Webhook webhook) {
    if (contentType == null) {
      throw new NullPointerException("Null contentType");
    }
    this.contentType = contentType;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    // The only field stored without a null check.
    this.webhook = webhook;
  }

  @Override
  @JsonProperty("contentType")
  public String contentType() {
    return contentType;
  }

  @Override
  @JsonProperty("status")
  public String status() {
    return status;
  }

  @Nullable
  @Override
  @JsonProperty("webhook")
  public Webhook webhook() {
    return webhook;
  }

  @Override
  public String toString() {
    return "Subscription{"
        + "contentType=" + contentType + ", "
        + "status=" + status + ", "
        + "webhook=" + webhook
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any Subscription through its accessors, not only this class.
    if (o instanceof Subscription) {
      Subscription that = (Subscription) o;
      return this.contentType.equals(that.contentType())
          && this.status.equals(that.status())
          && (this.webhook == null ? that.webhook() == null : this.webhook.equals(that.webhook()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= contentType.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    // A null webhook folds in as 0; otherwise the webhook's own hashCode is folded in, so nested
    // fields affect this hash.
    h$ ^= (webhook == null) ? 0 : webhook.hashCode();
    return h$;
  }

}
