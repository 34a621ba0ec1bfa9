/*
 * Immutable value that holds one checkpoint type string and six nullable per-source checkpoint
 * times, written to JSON under the workspace_*_checkpoint keys. Instances are created only through
 * the nested Builder, which rejects a missing type, so type is non-null in every instance while
 * each time may be null. equals and hashCode cover all seven fields and treat two nulls as equal,
 * so instances can be compared field by field or used as map keys.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_WorkspaceCheckpoints extends WorkspaceCheckpoints {

  /**
   * Non-null in every instance, because Builder.type and build both refuse null. equals and
   * hashCode therefore dereference it without a check.
   */
  private final String type;

  private final DateTime driveTime;

  private final DateTime adminTime;

  private final DateTime loginTime;

  private final DateTime tokenTime;

  private final DateTime messageTrackingTime;

  private final DateTime calendarTime;

  /**
   * Private, so the Builder is the only way in. It stores the arguments as given without checking
   * them.
   */
  private AutoValue_WorkspaceCheckpoints(
      String type,
      @Nullable DateTime driveTime,
      @Nullable DateTime adminTime,
      @Nullable DateTime loginTime,
      @Nullable DateTime tokenTime,
      @Nullable DateTime messageTrackingTime,
      @Nullable DateTime calendarTime) {
    this.type = type;
    this.driveTime = driveTime;
    this.adminTime = adminTime;
    this.loginTime = loginTime;
    this.tokenTime = tokenTime;
    this.messageTrackingTime = messageTrackingTime;
    this.calendarTime = calendarTime;
  }

  @Override
  @JsonProperty
  public String type() {
    return type;
  }

  /**
   * The JSON key differs from the accessor name, so renaming the key changes the serialized
   * checkpoint format.
   */
  @Override
  @JsonProperty(value = "workspace_drive_checkpoint")
  @Nullable
  public DateTime driveTime() {
    return driveTime;
  }

  @Nullable
  @JsonProperty(value = "workspace_admin_checkpoint")
  @Override
  public DateTime adminTime() {
    return adminTime;
  }

  @Nullable
  @JsonProperty(value = "workspace_login_checkpoint")
  @Override
  public DateTime loginTime() {
    return loginTime;
  }

  @Nullable
  @JsonProperty(value = "workspace_auth_token_checkpoint")
  @Override
  public DateTime tokenTime() {
    return tokenTime;
  }

  @Nullable
  @JsonProperty(value = "workspace_message_tracking_checkpoint")
  @Override
  public DateTime messageTrackingTime() {
    return messageTrackingTime;
  }

  @Nullable
  @JsonProperty(value = "workspace_calendar_checkpoint")
  @Override
  public DateTime calendarTime() {
    return calendarTime;
  }

  /**
   * Prints every field, and a null time appears as the text null.
   */
  @Override
  public String toString() {
    return "WorkspaceCheckpoints{"
         + "type=" + type + ", "
         + "driveTime=" + driveTime + ", "
         + "adminTime=" + adminTime + ", "
         + "loginTime=" + loginTime + ", "
         + "tokenTime=" + tokenTime + ", "
         + "messageTrackingTime=" + messageTrackingTime + ", "
         + "calendarTime=" + calendarTime
        + "}";
  }

  /**
   * Accepts any WorkspaceCheckpoints, not only this class, and reads the other object through its
   * accessors.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WorkspaceCheckpoints) {
      WorkspaceCheckpoints that = (WorkspaceCheckpoints) o;
      // A nullable time matches only if both sides are null or both are equal DateTimes. Joda
      // DateTime equality also compares chronology and zone, so the same instant in two zones is
      // unequal.
      return this.type.equals(that.type())
          && (this.driveTime == null ? that.driveTime() == null : this.driveTime.equals(that.driveTime()))
          && (this.adminTime == null ? that.adminTime() == null : this.adminTime.equals(that.adminTime()))
          && (this.loginTime == null ? that.loginTime() == null : this.loginTime.equals(that.loginTime()))
          && (this.tokenTime == null ? that.tokenTime() == null : this.tokenTime.equals(that.tokenTime()))
          && (this.messageTrackingTime == null ? that.messageTrackingTime() == null : this.messageTrackingTime.equals(that.messageTrackingTime()))
          && (this.calendarTime == null ? that.calendarTime() == null : this.calendarTime.equals(that.calendarTime()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order: multiply by 1000003, then XOR in the field's hash,
    // with a null time adding 0. After type, h$ is 1000003 ^ type.hashCode(). Int overflow simply
    // wraps around.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= (driveTime == null) ? 0 : this.driveTime.hashCode();
    h$ *= 1000003;
    h$ ^= (adminTime == null) ? 0 : this.adminTime.hashCode();
    h$ *= 1000003;
    h$ ^= (loginTime == null) ? 0 : this.loginTime.hashCode();
    h$ *= 1000003;
    h$ ^= (tokenTime == null) ? 0 : this.tokenTime.hashCode();
    h$ *= 1000003;
    h$ ^= (messageTrackingTime == null) ? 0 : this.messageTrackingTime.hashCode();
    h$ *= 1000003;
    h$ ^= (calendarTime == null) ? 0 : this.calendarTime.hashCode();
    return h$;
  }

  /**
   * Mutable, and each setter returns this same Builder so calls can be chained. A time that is
   * never set stays null.
   */
  static final class Builder extends WorkspaceCheckpoints.Builder {
    private String type;
    private DateTime driveTime;
    private DateTime adminTime;
    private DateTime loginTime;
    private DateTime tokenTime;
    private DateTime messageTrackingTime;
    private DateTime calendarTime;
    @Override
    public WorkspaceCheckpoints.Builder type(String type) {
      // A null type is rejected at once instead of at build time.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder driveTime(@Nullable DateTime driveTime) {
      this.driveTime = driveTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder adminTime(@Nullable DateTime adminTime) {
      this.adminTime = adminTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder loginTime(@Nullable DateTime loginTime) {
      this.loginTime = loginTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder tokenTime(@Nullable DateTime tokenTime) {
      this.tokenTime = tokenTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder messageTrackingTime(@Nullable DateTime messageTrackingTime) {
      this.messageTrackingTime = messageTrackingTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints.Builder calendarTime(@Nullable DateTime calendarTime) {
      this.calendarTime = calendarTime;
      return this;
    }
    @Override
    public WorkspaceCheckpoints build() {
      // Only type is required. If it was never set, build throws IllegalStateException with the
      // message "Missing required properties: type".
      String missing = "";
      if (type == null) {
        missing += " type";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_WorkspaceCheckpoints(
          type,
          driveTime,
          adminTime,
          loginTime,
          tokenTime,
          messageTrackingTime,
          calendarTime);
    }
  }

}
