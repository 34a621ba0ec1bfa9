/*
 * Holds the metadata part of an IP context response as an immutable value of ten optional
 * properties, from country and city to ASN, the Tor flag, category and OS. Its Builder gathers
 * them through fluent setters, and build() passes them unchanged to the private constructor
 * without ever rejecting an incomplete set. @JsonProperty on each accessor ties it to a snake_case
 * JSON key, such as country_code. equals and hashCode cover all ten properties and treat two nulls
 * as equal.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Metadata extends Metadata {

  private final String country;

  private final String countryCode;

  private final String city;

  private final String region;

  private final String organization;

  private final String rdns;

  private final String asn;

  /**
   * Boxed so an absent Tor flag stays null and is distinct from false.
   */
  private final Boolean tor;

  private final String category;

  private final String os;

  private AutoValue_Metadata(
      @Nullable String country,
      @Nullable String countryCode,
      @Nullable String city,
      @Nullable String region,
      @Nullable String organization,
      @Nullable String rdns,
      @Nullable String asn,
      @Nullable Boolean tor,
      @Nullable String category,
      @Nullable String os) {
    this.country = country;
    this.countryCode = countryCode;
    this.city = city;
    this.region = region;
    this.organization = organization;
    this.rdns = rdns;
    this.asn = asn;
    this.tor = tor;
    this.category = category;
    this.os = os;
  }

  @Nullable
  @JsonProperty("country")
  @Override
  public String country() {
    return country;
  }

  @Nullable
  @JsonProperty("country_code")
  @Override
  public String countryCode() {
    return countryCode;
  }

  @Nullable
  @JsonProperty("city")
  @Override
  public String city() {
    return city;
  }

  @Nullable
  @JsonProperty("region")
  @Override
  public String region() {
    return region;
  }

  @Nullable
  @JsonProperty("organization")
  @Override
  public String organization() {
    return organization;
  }

  @Nullable
  @JsonProperty("rdns")
  @Override
  public String rdns() {
    return rdns;
  }

  @Nullable
  @JsonProperty("asn")
  @Override
  public String asn() {
    return asn;
  }

  @Nullable
  @JsonProperty("tor")
  @Override
  public Boolean tor() {
    return tor;
  }

  @Nullable
  @JsonProperty("category")
  @Override
  public String category() {
    return category;
  }

  @Nullable
  @JsonProperty("os")
  @Override
  public String os() {
    return os;
  }

  @Override
  public String toString() {
    // Null properties print as "null", so an instance built with nothing set shows every field
    // that way.
    return "Metadata{"
        + "country=" + country
        + ", countryCode=" + countryCode
        + ", city=" + city
        + ", region=" + region
        + ", organization=" + organization
        + ", rdns=" + rdns
        + ", asn=" + asn
        + ", tor=" + tor
        + ", category=" + category
        + ", os=" + os
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Metadata implementation and reads it through accessors, so equality depends only
    // on values.
    if (o instanceof Metadata) {
      Metadata that = (Metadata) o;
      // Each property matches when both sides are null or equals() holds; an all-null instance
      // equals any other all-null Metadata.
      return (this.country == null ? that.country() == null : this.country.equals(that.country()))
          && (this.countryCode == null ? that.countryCode() == null : this.countryCode.equals(that.countryCode()))
          && (this.city == null ? that.city() == null : this.city.equals(that.city()))
          && (this.region == null ? that.region() == null : this.region.equals(that.region()))
          && (this.organization == null ? that.organization() == null : this.organization.equals(that.organization()))
          && (this.rdns == null ? that.rdns() == null : this.rdns.equals(that.rdns()))
          && (this.asn == null ? that.asn() == null : this.asn.equals(that.asn()))
          && (this.tor == null ? that.tor() == null : this.tor.equals(that.tor()))
          && (this.category == null ? that.category() == null : this.category.equals(that.category()))
          && (this.os == null ? that.os() == null : this.os.equals(that.os()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same scheme as the response value: multiply by 1000003, then XOR in the next
    // field's hash, with a null field adding 0 and int overflow wrapping.
    int h = 1;
    h *= 1000003;
    h ^= (this.country == null) ? 0 : this.country.hashCode();
    h *= 1000003;
    h ^= (this.countryCode == null) ? 0 : this.countryCode.hashCode();
    h *= 1000003;
    h ^= (this.city == null) ? 0 : this.city.hashCode();
    h *= 1000003;
    h ^= (this.region == null) ? 0 : this.region.hashCode();
    h *= 1000003;
    h ^= (this.organization == null) ? 0 : this.organization.hashCode();
    h *= 1000003;
    h ^= (this.rdns == null) ? 0 : this.rdns.hashCode();
    h *= 1000003;
    h ^= (this.asn == null) ? 0 : this.asn.hashCode();
    h *= 1000003;
    h ^= (this.tor == null) ? 0 : this.tor.hashCode();
    h *= 1000003;
    h ^= (this.category == null) ? 0 : this.category.hashCode();
    h *= 1000003;
    h ^= (this.os == null) ? 0 : this.os.hashCode();
    return h;
  }

  /**
   * Every setter accepts null except tor, which takes a primitive; a property that is never set
   * stays null.
   */
  static final class Builder extends Metadata.Builder {
    private String country;
    private String countryCode;
    private String city;
    private String region;
    private String organization;
    private String rdns;
    private String asn;
    private Boolean tor;
    private String category;
    private String os;
    @Override
    public Metadata.Builder country(String country) {
      this.country = country;
      return this;
    }
    @Override
    public Metadata.Builder countryCode(String countryCode) {
      this.countryCode = countryCode;
      return this;
    }
    @Override
    public Metadata.Builder city(String city) {
      this.city = city;
      return this;
    }
    @Override
    public Metadata.Builder region(String region) {
      this.region = region;
      return this;
    }
    @Override
    public Metadata.Builder organization(String organization) {
      this.organization = organization;
      return this;
    }
    @Override
    public Metadata.Builder rdns(String rdns) {
      this.rdns = rdns;
      return this;
    }
    @Override
    public Metadata.Builder asn(String asn) {
      this.asn = asn;
      return this;
    }
    @Override
    public Metadata.Builder tor(boolean tor) {
      // Autoboxed; the field stays null until this is called.
      this.tor = tor;
      return this;
    }
    @Override
    public Metadata.Builder category(String category) {
      this.category = category;
      return this;
    }
    @Override
    public Metadata.Builder os(String os) {
      this.os = os;
      return this;
    }
    @Override
    public Metadata build() {
      // There are no required properties, so build() never throws and can return an all-null
      // Metadata.
      return new AutoValue_Metadata(
          this.country,
          this.countryCode,
          this.city,
          this.region,
          this.organization,
          this.rdns,
          this.asn,
          this.tor,
          this.category,
          this.os);
    }
  }

}
