/*
 * Immutable value implementation of GCPCheckPoints that stores a required type string and six
 * optional checkpoint timestamps. There is one timestamp each for VPC, firewall and four kinds of
 * audit log. Instances come only from the nested Builder, whose build() checks that type was set
 * and passes all seven values to the private constructor. The accessors carry @JsonProperty names,
 * so Jackson writes each timestamp under its gcp_..._checkpoint key. equals and hashCode cover all
 * seven fields, handling null timestamps without throwing.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

// CHECKSTYLE.OFF: IllegalImport - AutoValue
final class AutoValue_GCPCheckPoints extends GCPCheckPoints {

  private final String type;

  private final DateTime vpcTime;

  private final DateTime firewallTime;

  private final DateTime auditActivityTime;

  private final DateTime auditAccessTime;

  private final DateTime auditSystemEventTime;

  private final DateTime auditPolicyDeniedTime;

  /**
   * Private and without null checks; Builder.build() is its only caller and has already ensured
   * type is non-null, which equals and hashCode rely on.
   */
  private AutoValue_GCPCheckPoints(
      String type,
      @Nullable DateTime vpcTime,
      @Nullable DateTime firewallTime,
      @Nullable DateTime auditActivityTime,
      @Nullable DateTime auditAccessTime,
      @Nullable DateTime auditSystemEventTime,
      @Nullable DateTime auditPolicyDeniedTime) {
    this.type = type;
    this.vpcTime = vpcTime;
    this.firewallTime = firewallTime;
    this.auditActivityTime = auditActivityTime;
    this.auditAccessTime = auditAccessTime;
    this.auditSystemEventTime = auditSystemEventTime;
    this.auditPolicyDeniedTime = auditPolicyDeniedTime;
  }

  /**
   * No explicit name is given, so Jackson uses the accessor name and writes the value under
   * "type".
   */
  @JsonProperty
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("gcp_vpc_checkpoint")
  @Nullable
  @Override
  public DateTime vpcTime() {
    return vpcTime;
  }

  @Nullable
  @JsonProperty("gcp_firewall_checkpoint")
  @Override
  public DateTime firewallTime() {
    return firewallTime;
  }

  @Nullable
  @JsonProperty("gcp_audit_activity_checkpoint")
  @Override
  public DateTime auditActivityTime() {
    return auditActivityTime;
  }

  @Nullable
  @JsonProperty("gcp_audit_data_access_checkpoint")
  @Override
  public DateTime auditAccessTime() {
    return auditAccessTime;
  }

  @Nullable
  @JsonProperty("gcp_audit_system_event_checkpoint")
  @Override
  public DateTime auditSystemEventTime() {
    return auditSystemEventTime;
  }

  @Nullable
  @JsonProperty("gcp_audit_policy_denied_checkpoint")
  @Override
  public DateTime auditPolicyDeniedTime() {
    return auditPolicyDeniedTime;
  }

  @Override
  public String toString() {
    return "GCPCheckPoints{"
        + "type=" + type + ", "
        + "vpcTime=" + vpcTime + ", "
        + "firewallTime=" + firewallTime + ", "
        + "auditActivityTime=" + auditActivityTime + ", "
        + "auditAccessTime=" + auditAccessTime + ", "
        + "auditSystemEventTime=" + auditSystemEventTime + ", "
        + "auditPolicyDeniedTime=" + auditPolicyDeniedTime
        + "}";
  }

  /**
   * Accepts any GCPCheckPoints, not only this class, and reads the other side through its
   * accessors. type is compared with plain equals because it is never null here. Each timestamp
   * matches when both are null or DateTime.equals holds. For Joda that compares instant and
   * chronology, so the same instant in two time zones counts as different.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GCPCheckPoints) {
      GCPCheckPoints that = (GCPCheckPoints) o;
      return type.equals(that.type())
          && (vpcTime == null ? that.vpcTime() == null : vpcTime.equals(that.vpcTime()))
          && (firewallTime == null ? that.firewallTime() == null : firewallTime.equals(that.firewallTime()))
          && (auditActivityTime == null ? that.auditActivityTime() == null : auditActivityTime.equals(that.auditActivityTime()))
          && (auditAccessTime == null ? that.auditAccessTime() == null : auditAccessTime.equals(that.auditAccessTime()))
          && (auditSystemEventTime == null ? that.auditSystemEventTime() == null : auditSystemEventTime.equals(that.auditSystemEventTime()))
          && (auditPolicyDeniedTime == null ? that.auditPolicyDeniedTime() == null : auditPolicyDeniedTime.equals(that.auditPolicyDeniedTime()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field in order, multiplies by 1000003 then XORs in the field's hash,
   * with a null timestamp adding 0. With all six timestamps null the result is 1000003 ^
   * type.hashCode(), multiplied by 1000003 six more times, wrapping on int overflow.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (vpcTime == null) ? 0 : vpcTime.hashCode();
    h$ *= 1000003;
    h$ ^= (firewallTime == null) ? 0 : firewallTime.hashCode();
    h$ *= 1000003;
    h$ ^= (auditActivityTime == null) ? 0 : auditActivityTime.hashCode();
    h$ *= 1000003;
    h$ ^= (auditAccessTime == null) ? 0 : auditAccessTime.hashCode();
    h$ *= 1000003;
    h$ ^= (auditSystemEventTime == null) ? 0 : auditSystemEventTime.hashCode();
    h$ *= 1000003;
    h$ ^= (auditPolicyDeniedTime == null) ? 0 : auditPolicyDeniedTime.hashCode();
    return h$;
  }

  /**
   * Mutable holder for the seven values whose setters return this for chaining; it may be reused,
   * and each build() makes a new instance from the values current at that call.
   */
  static final class Builder extends GCPCheckPoints.Builder {
    private String type;
    private DateTime vpcTime;
    private DateTime firewallTime;
    private DateTime auditActivityTime;
    private DateTime auditAccessTime;
    private DateTime auditSystemEventTime;
    private DateTime auditPolicyDeniedTime;
    Builder() {
    }
    @Override
    public GCPCheckPoints.Builder type(String type) {
      // Rejects null at once, so type can only be missing at build() when this setter was never
      // called.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    /**
     * Timestamp setters accept null, so passing null clears a value set earlier.
     */
    @Override
    public GCPCheckPoints.Builder vpcTime(@Nullable DateTime vpcTime) {
      this.vpcTime = vpcTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder firewallTime(@Nullable DateTime firewallTime) {
      this.firewallTime = firewallTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditActivityTime(@Nullable DateTime auditActivityTime) {
      this.auditActivityTime = auditActivityTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditAccessTime(@Nullable DateTime auditAccessTime) {
      this.auditAccessTime = auditAccessTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditSystemEventTime(@Nullable DateTime auditSystemEventTime) {
      this.auditSystemEventTime = auditSystemEventTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditPolicyDeniedTime(@Nullable DateTime auditPolicyDeniedTime) {
      this.auditPolicyDeniedTime = auditPolicyDeniedTime;
      return this;
    }
    @Override
    public GCPCheckPoints build() {
      // Collects the names of unset required properties. type is the only one, so a builder never
      // given a type throws "Missing required properties: type".
      String missing = "";
      if (type == null) {
        missing += " type";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GCPCheckPoints(
          type,
          vpcTime,
          firewallTime,
          auditActivityTime,
          auditAccessTime,
          auditSystemEventTime,
          auditPolicyDeniedTime);
    }
  }

}
// CHECKSTYLE.ON: IllegalImport
