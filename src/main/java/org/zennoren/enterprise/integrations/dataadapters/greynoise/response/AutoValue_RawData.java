/*
 * Holds the optional detail sections of a lookup result: lists of scan, JA3 and HASSH entries,
 * plus a single web section. Any of these may be null. The nested Builder records whatever it is
 * given, and build() passes it to the private constructor without checks. Any combination
 * therefore yields a valid instance, even one with all four null. equals and hashCode compare and
 * combine the four references null-safely, in declaration order.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_RawData extends RawData {

  private final List<Scan> scan;

  private final Web web;

  private final List<JA3> ja3;

  private final List<HASSH> hassh;

  private AutoValue_RawData(
      @Nullable List<Scan> scan,
      @Nullable Web web,
      @Nullable List<JA3> ja3,
      @Nullable List<HASSH> hassh) {
    // Lists are stored as the references passed in. Later changes the caller makes to a list show
    // up in this object and in its equals and hashCode.
    this.scan = scan;
    this.web = web;
    this.ja3 = ja3;
    this.hassh = hassh;
  }

  @Nullable
  @JsonProperty("scan")
  @Override
  public List<Scan> scan() {
    return scan;
  }

  @Nullable
  @JsonProperty("web")
  @Override
  public Web web() {
    return web;
  }

  @Nullable
  @JsonProperty("ja3")
  @Override
  public List<JA3> ja3() {
    return ja3;
  }

  @Nullable
  @JsonProperty("hassh")
  @Override
  public List<HASSH> hassh() {
    return hassh;
  }

  @Override
  public String toString() {
    return "RawData{"
        + "scan=" + scan + ", "
        + "web=" + web + ", "
        + "ja3=" + ja3 + ", "
        + "hassh=" + hassh
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData) {
      RawData that = (RawData) o;
      // List equality is element by element and order-sensitive, so two scan lists holding the
      // same entries in a different order are not equal.
      return (this.scan == null ? that.scan() == null : this.scan.equals(that.scan()))
          && (this.web == null ? that.web() == null : this.web.equals(that.web()))
          && (this.ja3 == null ? that.ja3() == null : this.ja3.equals(that.ja3()))
          && (this.hassh == null ? that.hassh() == null : this.hassh.equals(that.hassh()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (scan == null) ? 0 : scan.hashCode();
    h$ *= 1000003;
    h$ ^= (web == null) ? 0 : web.hashCode();
    h$ *= 1000003;
    h$ ^= (ja3 == null) ? 0 : ja3.hashCode();
    h$ *= 1000003;
    h$ ^= (hassh == null) ? 0 : hassh.hashCode();
    return h$;
  }

  static final class Builder extends RawData.Builder {
    private List<Scan> scan;
    private Web web;
    private List<JA3> ja3;
    private List<HASSH> hassh;
    @Override
    public RawData.Builder scan(List<Scan> scan) {
      this.scan = scan;
      return this;
    }
    @Override
    public RawData.Builder web(Web web) {
      this.web = web;
      return this;
    }
    @Override
    public RawData.Builder ja3(List<JA3> ja3) {
      this.ja3 = ja3;
      return this;
    }
    @Override
    public RawData.Builder hassh(List<HASSH> hassh) {
      this.hassh = hassh;
      return this;
    }
    /**
     * There are no required properties here, so build() never throws, and sections that were never
     * set stay null.
     */
    @Override
    public RawData build() {
      return new AutoValue_RawData(
          this.scan,
          this.web,
          this.ja3,
          this.hassh);
    }
  }

}
