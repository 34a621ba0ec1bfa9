/*
 * Holds one JA3 fingerprint and the port it was observed on, immutable once built. Both values are
 * required. The Builder's fingerprint setter throws on null, and the port stays boxed until
 * build() confirms it was set. build() names each missing value in a single IllegalStateException.
 * Equality and hashing cover fingerprint and then port.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_RawData_JA3 extends RawData.JA3 {

  private final String fingerprint;

  private final int port;

  private AutoValue_RawData_JA3(
      String fingerprint,
      int port) {
    this.fingerprint = fingerprint;
    this.port = port;
  }

  @JsonProperty("fingerprint")
  @Override
  public String fingerprint() {
    return fingerprint;
  }

  @JsonProperty("port")
  @Override
  public int port() {
    return port;
  }

  @Override
  public String toString() {
    return "JA3{"
        + "fingerprint=" + fingerprint + ", "
        + "port=" + port
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.JA3) {
      RawData.JA3 that = (RawData.JA3) o;
      // Matches any RawData.JA3 and reads the other object through its accessors. The fingerprint
      // is compared without a null check because the builder never lets it be null.
      return this.fingerprint.equals(that.fingerprint())
          && this.port == that.port();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fingerprint.hashCode();
    h$ *= 1000003;
    h$ ^= port;
    return h$;
  }

  static final class Builder extends RawData.JA3.Builder {
    private String fingerprint;
    private Integer port;
    @Override
    public RawData.JA3.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public RawData.JA3.Builder port(int port) {
      this.port = port;
      return this;
    }
    @Override
    public RawData.JA3 build() {
      // With neither value set, the message becomes "Missing required properties: fingerprint
      // port".
      String missing = "";
      if (this.fingerprint == null) {
        missing += " fingerprint";
      }
      if (this.port == null) {
        missing += " port";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RawData_JA3(
          this.fingerprint,
          this.port);
    }
  }

}
