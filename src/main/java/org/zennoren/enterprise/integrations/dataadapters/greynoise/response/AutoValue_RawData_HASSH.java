/*
 * Holds one HASSH fingerprint and the port it was seen on, as an immutable pair. The nested
 * Builder requires both values. It refuses a null fingerprint, and it keeps the port boxed so
 * build() can detect that it was never set. Only after those checks is the private constructor
 * called. equals, hashCode and toString all work over fingerprint and then port.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_RawData_HASSH extends RawData.HASSH {

  private final String fingerprint;

  private final int port;

  private AutoValue_RawData_HASSH(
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
    return "HASSH{"
        + "fingerprint=" + fingerprint + ", "
        + "port=" + port
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.HASSH) {
      RawData.HASSH that = (RawData.HASSH) o;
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
    // The port is XORed in as its plain int value. With fingerprint hash f the result is ((1000003
    // ^ f) * 1000003) ^ port, with int overflow wrapping.
    h$ ^= port;
    return h$;
  }

  static final class Builder extends RawData.HASSH.Builder {
    private String fingerprint;
    /**
     * Boxed so that an unset port (null) can be told apart from an explicit 0. Any int, including
     * 0, passes build().
     */
    private Integer port;
    @Override
    public RawData.HASSH.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public RawData.HASSH.Builder port(int port) {
      this.port = port;
      return this;
    }
    @Override
    public RawData.HASSH build() {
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
      return new AutoValue_RawData_HASSH(
          this.fingerprint,
          this.port);
    }
  }

}
