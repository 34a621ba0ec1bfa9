/*
 * An immutable webhook value in which address, authId and expiration are required and a null one
 * makes the constructor throw NullPointerException, while status may be null. Each accessor
 * carries a JsonProperty name equal to its field name. equals accepts any Webhook with the same
 * values, and hashCode folds the four fields in with the same multiply-by-1000003 and XOR steps.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Webhook extends Webhook {

  private final String address;

  private final String authId;

  private final String expiration;

  @Nullable
  private final String status;

  AutoValue_Webhook(
      String address,
      String authId,
      String expiration,
      @Nullable String status) {
    if (address == null) {
      throw new NullPointerException("Null address");
    }
    this.address = address;
    if (authId == null) {
      throw new NullPointerException("Null authId");
    }
    this.authId = authId;
    if (expiration == null) {
      throw new NullPointerException("Null expiration");
    }
    this.expiration = expiration;
    // status is the one field stored without a null check.
    this.status = status;
  }

  @Override
  @JsonProperty("address")
  public String address() {
    return address;
  }

  @Override
  @JsonProperty("authId")
  public String authId() {
    return authId;
  }

  @Override
  @JsonProperty("expiration")
  public String expiration() {
    return expiration;
  }

  @Nullable
  @Override
  @JsonProperty("status")
  public String status() {
    return status;
  }

  @Override
  public String toString() {
    return "Webhook{"
        + "address=" + address + ", "
        + "authId=" + authId + ", "
        + "expiration=" + expiration + ", "
        + "status=" + status
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other Webhook's accessors, so the concrete class does not matter.
    if (o instanceof Webhook) {
      Webhook that = (Webhook) o;
      return this.address.equals(that.address())
          && this.authId.equals(that.authId())
          && this.expiration.equals(that.expiration())
          && (this.status == null ? that.status() == null : this.status.equals(that.status()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= address.hashCode();
    h$ *= 1000003;
    h$ ^= authId.hashCode();
    h$ *= 1000003;
    h$ ^= expiration.hashCode();
    h$ *= 1000003;
    // A null status folds in as 0, keeping hashCode consistent with the null handling in equals.
    h$ ^= (status == null) ? 0 : status.hashCode();
    return h$;
  }

}
