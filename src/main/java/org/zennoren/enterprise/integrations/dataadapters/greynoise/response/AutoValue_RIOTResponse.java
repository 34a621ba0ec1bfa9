/*
 * Holds one immutable RIOT lookup result: an IP address, a required riot flag and eight optional
 * text fields. Each value is exposed through an accessor whose @JsonProperty name sets the JSON
 * key Jackson uses. Instances come only from the nested Builder. Its setters collect values, and
 * its build() checks the two required ones before calling the private constructor. equals,
 * hashCode and toString all work field by field over the same ten values, so two results built
 * from the same inputs are equal and hash alike.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_RIOTResponse extends RIOTResponse {

  /**
   * Never null once built, because the builder rejects a null ip in its setter and reports it as
   * missing in build(). That is why equals and hashCode use it without a null check.
   */
  private final String ip;

  private final boolean riot;

  /**
   * Any of these eight fields may be null, and each method below treats null as a value of its
   * own: it is equal only to null and hashes to 0.
   */
  private final String category;

  private final String name;

  private final String description;

  private final String explanation;

  private final String lastUpdated;

  private final String logoUrl;

  private final String reference;

  private final String trustLevel;

  /**
   * Private and called only from Builder.build() after the required checks. The values are stored
   * as passed, with no checks of their own.
   */
  private AutoValue_RIOTResponse(
      String ip,
      boolean riot,
      @Nullable String category,
      @Nullable String name,
      @Nullable String description,
      @Nullable String explanation,
      @Nullable String lastUpdated,
      @Nullable String logoUrl,
      @Nullable String reference,
      @Nullable String trustLevel) {
    this.ip = ip;
    this.riot = riot;
    this.category = category;
    this.name = name;
    this.description = description;
    this.explanation = explanation;
    this.lastUpdated = lastUpdated;
    this.logoUrl = logoUrl;
    this.reference = reference;
    this.trustLevel = trustLevel;
  }

  @JsonProperty("ip")
  @Override
  public String ip() {
    return ip;
  }

  @JsonProperty("riot")
  @Override
  public boolean riot() {
    return riot;
  }

  @Nullable
  @JsonProperty("category")
  @Override
  public String category() {
    return category;
  }

  @Nullable
  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @Nullable
  @JsonProperty("description")
  @Override
  public String description() {
    return description;
  }

  @Nullable
  @JsonProperty("explanation")
  @Override
  public String explanation() {
    return explanation;
  }

  /**
   * The JSON key is snake case and differs from the accessor name, so changing this annotation
   * changes the key in the JSON.
   */
  @Nullable
  @JsonProperty("last_updated")
  @Override
  public String lastUpdated() {
    return lastUpdated;
  }

  @Nullable
  @JsonProperty("logo_url")
  @Override
  public String logoUrl() {
    return logoUrl;
  }

  @Nullable
  @JsonProperty("reference")
  @Override
  public String reference() {
    return reference;
  }

  @Nullable
  @JsonProperty("trust_level")
  @Override
  public String trustLevel() {
    return trustLevel;
  }

  /**
   * Prints every field in declaration order, with null fields shown as the word null. The label
   * reads RIOTResponse rather than the concrete class name.
   */
  @Override
  public String toString() {
    return "RIOTResponse{"
        + "ip=" + ip + ", "
        + "riot=" + riot + ", "
        + "category=" + category + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "explanation=" + explanation + ", "
        + "lastUpdated=" + lastUpdated + ", "
        + "logoUrl=" + logoUrl + ", "
        + "reference=" + reference + ", "
        + "trustLevel=" + trustLevel
        + "}";
  }

  /**
   * Accepts any RIOTResponse, not only this class, and reads the other object through its
   * accessors. Fields are compared in declaration order with short-circuit &&, so the first
   * mismatch ends the check. A nullable field matches only when both sides are null or equals()
   * holds.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RIOTResponse) {
      RIOTResponse that = (RIOTResponse) o;
      return this.ip.equals(that.ip())
          && this.riot == that.riot()
          && (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.name == null ? that.name() == null : this.name.equals(that.name()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.explanation == null ? that.explanation() == null : this.explanation.equals(that.explanation()))
          && (this.lastUpdated == null ? that.lastUpdated() == null : this.lastUpdated.equals(that.lastUpdated()))
          && (this.logoUrl == null ? that.logoUrl() == null : this.logoUrl.equals(that.logoUrl()))
          && (this.reference == null ? that.reference() == null : this.reference.equals(that.reference()))
          && (this.trustLevel == null ? that.trustLevel() == null : this.trustLevel.equals(that.trustLevel()));
    }
    return false;
  }

  /**
   * Folds in the fields in declaration order. Before each field the running value is multiplied by
   * 1000003, then that field's hash is XORed in, and int overflow wraps silently. Starting from 1,
   * the first step gives 1000003 ^ ip.hashCode().
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= ip.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so the flag hashes
    // the same way its boxed form would.
    h$ ^= riot ? 1231 : 1237;
    h$ *= 1000003;
    // A null field XORs in 0, which leaves the multiplied running value unchanged.
    h$ ^= (category == null) ? 0 : category.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= (explanation == null) ? 0 : explanation.hashCode();
    h$ *= 1000003;
    h$ ^= (lastUpdated == null) ? 0 : lastUpdated.hashCode();
    h$ *= 1000003;
    h$ ^= (logoUrl == null) ? 0 : logoUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (reference == null) ? 0 : reference.hashCode();
    h$ *= 1000003;
    h$ ^= (trustLevel == null) ? 0 : trustLevel.hashCode();
    return h$;
  }

  /**
   * Mutable collector for one result. Setters return this for chaining and may be called
   * repeatedly, with the last value winning. build() does not reset the fields, so calling it
   * again yields another, equal instance.
   */
  static final class Builder extends RIOTResponse.Builder {
    private String ip;
    /**
     * Boxed so that build() can tell a riot flag that was never set (null) from an explicit false.
     */
    private Boolean riot;
    private String category;
    private String name;
    private String description;
    private String explanation;
    private String lastUpdated;
    private String logoUrl;
    private String reference;
    private String trustLevel;
    @Override
    public RIOTResponse.Builder ip(String ip) {
      // Rejects null at once, so ip can be missing at build time only if this setter was never
      // called.
      if (ip == null) {
        throw new NullPointerException("Null ip");
      }
      this.ip = ip;
      return this;
    }
    @Override
    public RIOTResponse.Builder riot(boolean riot) {
      this.riot = riot;
      return this;
    }
    @Override
    public RIOTResponse.Builder category(String category) {
      this.category = category;
      return this;
    }
    @Override
    public RIOTResponse.Builder name(String name) {
      this.name = name;
      return this;
    }
    @Override
    public RIOTResponse.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public RIOTResponse.Builder explanation(String explanation) {
      this.explanation = explanation;
      return this;
    }
    @Override
    public RIOTResponse.Builder lastUpdated(String lastUpdated) {
      this.lastUpdated = lastUpdated;
      return this;
    }
    @Override
    public RIOTResponse.Builder logoUrl(String logoUrl) {
      this.logoUrl = logoUrl;
      return this;
    }
    @Override
    public RIOTResponse.Builder reference(String reference) {
      this.reference = reference;
      return this;
    }
    @Override
    public RIOTResponse.Builder trustLevel(String trustLevel) {
      this.trustLevel = trustLevel;
      return this;
    }
    @Override
    public RIOTResponse build() {
      // Gathers every missing required name before failing, so one message covers them all. With
      // neither value set, it reads "Missing required properties: ip riot".
      String missing = "";
      if (this.ip == null) {
        missing += " ip";
      }
      if (this.riot == null) {
        missing += " riot";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // this.riot is unboxed here, and it cannot be null because the check above would have
      // thrown.
      return new AutoValue_RIOTResponse(
          this.ip,
          this.riot,
          this.category,
          this.name,
          this.description,
          this.explanation,
          this.lastUpdated,
          this.logoUrl,
          this.reference,
          this.trustLevel);
    }
  }

}
