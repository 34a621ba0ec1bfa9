/*
 * Holds one scanned port and its protocol as an immutable pair, with port first throughout equals,
 * hashCode and toString. The nested Builder requires both values: it refuses a null protocol, and
 * the port stays a null Integer until it is set. build() throws IllegalStateException listing
 * whatever is absent before it calls the private constructor.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_RawData_Scan extends RawData.Scan {

  private final int port;

  private final String protocol;

  private AutoValue_RawData_Scan(
      int port,
      String protocol) {
    this.port = port;
    this.protocol = protocol;
  }

  @JsonProperty("port")
  @Override
  public int port() {
    return port;
  }

  @JsonProperty("protocol")
  @Override
  public String protocol() {
    return protocol;
  }

  @Override
  public String toString() {
    return "Scan{"
        + "port=" + port + ", "
        + "protocol=" + protocol
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.Scan) {
      RawData.Scan that = (RawData.Scan) o;
      // The int port is compared first, so unequal ports end the check before protocol.equals
      // runs. The protocol needs no null guard because the builder rejects null.
      return this.port == that.port()
          && this.protocol.equals(that.protocol());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The port is folded in first, giving 1000003 ^ port. That result is then multiplied by
    // 1000003 and XORed with the protocol's hash.
    h$ ^= port;
    h$ *= 1000003;
    h$ ^= protocol.hashCode();
    return h$;
  }

  static final class Builder extends RawData.Scan.Builder {
    private Integer port;
    private String protocol;
    @Override
    public RawData.Scan.Builder port(int port) {
      this.port = port;
      return this;
    }
    @Override
    public RawData.Scan.Builder protocol(String protocol) {
      if (protocol == null) {
        throw new NullPointerException("Null protocol");
      }
      this.protocol = protocol;
      return this;
    }
    @Override
    public RawData.Scan build() {
      String missing = "";
      if (this.port == null) {
        missing += " port";
      }
      if (this.protocol == null) {
        missing += " protocol";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RawData_Scan(
          this.port,
          this.protocol);
    }
  }

}
