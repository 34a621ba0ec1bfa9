/*
 * Holds the adapter's settings as an immutable value: a required type string, a required refresh
 * interval bounded below by 3600, and two optional flags. Instances come from the nested Builder,
 * whose setters fill fields and whose build checks that both required values were set before
 * calling the private constructor. Accessors carry the snake_case JSON key names, and equals,
 * hashCode and toString cover all four fields.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.validation.constraints.Min;

final class AutoValue_ThreatFoxDataAdapter_Config extends ThreatFoxDataAdapter.Config {

  private final String type;

  /**
   * Bean Validation bound: the value must be at least 3600 when a validator checks this object;
   * neither the constructor nor build checks it.
   */
  @Min(3600)
  private final long refreshInterval;

  /**
   * Empty means the flag was never set, which differs from Optional.of(false) in equals and
   * hashCode.
   */
  private final Optional<Boolean> includeOlderIocs;

  private final Optional<Boolean> caseInsensitiveLookup;

  private AutoValue_ThreatFoxDataAdapter_Config(
      String type,
      @Min(3600) long refreshInterval,
      Optional<Boolean> includeOlderIocs,
      Optional<Boolean> caseInsensitiveLookup) {
    this.type = type;
    this.refreshInterval = refreshInterval;
    this.includeOlderIocs = includeOlderIocs;
    this.caseInsensitiveLookup = caseInsensitiveLookup;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return type;
  }

  @Override
  @JsonProperty("refresh_interval")
  @Min(3600)
  public long refreshInterval() {
    return refreshInterval;
  }

  @Override
  @JsonProperty("include_older_iocs")
  public Optional<Boolean> includeOlderIocs() {
    return includeOlderIocs;
  }

  @Override
  @JsonProperty("case_insensitive_lookup")
  public Optional<Boolean> caseInsensitiveLookup() {
    return caseInsensitiveLookup;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "refreshInterval=" + refreshInterval + ", "
        + "includeOlderIocs=" + includeOlderIocs + ", "
        + "caseInsensitiveLookup=" + caseInsensitiveLookup
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of any Config, so this can equal another Config
    // implementation holding the same four values.
    if (o instanceof ThreatFoxDataAdapter.Config) {
      ThreatFoxDataAdapter.Config that = (ThreatFoxDataAdapter.Config) o;
      return this.type.equals(that.type())
           && this.refreshInterval == that.refreshInterval()
           && this.includeOlderIocs.equals(that.includeOlderIocs())
           && this.caseInsensitiveLookup.equals(that.caseInsensitiveLookup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit interval into an int the way Long.hashCode does; for 3600 the upper half is
    // zero, so 3600 itself is XORed in.
    h$ ^= (int) ((refreshInterval >>> 32) ^ refreshInterval);
    h$ *= 1000003;
    h$ ^= includeOlderIocs.hashCode();
    h$ *= 1000003;
    h$ ^= caseInsensitiveLookup.hashCode();
    return h$;
  }

  static final class Builder extends ThreatFoxDataAdapter.Config.Builder {
    private String type;
    /**
     * Boxed so null can mean never set, which build needs to report a missing interval; a
     * primitive would default to 0.
     */
    private Long refreshInterval;
    private Optional<Boolean> includeOlderIocs = Optional.empty();
    private Optional<Boolean> caseInsensitiveLookup = Optional.empty();
    Builder() {
    }
    @Override
    public ThreatFoxDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ThreatFoxDataAdapter.Config.Builder refreshInterval(long refreshInterval) {
      this.refreshInterval = refreshInterval;
      return this;
    }
    @Override
    public ThreatFoxDataAdapter.Config.Builder includeOlderIocs(Boolean includeOlderIocs) {
      // Optional.of throws NullPointerException on null, so a null Boolean fails here instead of
      // leaving the flag empty.
      this.includeOlderIocs = Optional.of(includeOlderIocs);
      return this;
    }
    @Override
    public ThreatFoxDataAdapter.Config.Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup) {
      this.caseInsensitiveLookup = Optional.of(caseInsensitiveLookup);
      return this;
    }
    @Override
    public ThreatFoxDataAdapter.Config build() {
      // Collects every missing name before failing, e.g. with neither set the message reads
      // "Missing required properties: type refreshInterval".
      String missing = "";
      if (this.type == null) {
        missing += " type";
      }
      if (this.refreshInterval == null) {
        missing += " refreshInterval";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ThreatFoxDataAdapter_Config(
          this.type,
          this.refreshInterval,
          this.includeOlderIocs,
          this.caseInsensitiveLookup);
    }
  }

}
