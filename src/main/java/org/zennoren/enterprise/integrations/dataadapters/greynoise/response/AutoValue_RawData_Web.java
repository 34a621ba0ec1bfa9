/*
 * Holds the web activity section of the raw data: an optional list of request paths and an
 * optional list of user agent strings. The nested Builder records whatever lists it is given, null
 * included, and build() never throws. equals and hashCode treat each list null-safely: null is
 * equal only to null and hashes to 0.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_RawData_Web extends RawData.Web {

  private final List<String> paths;

  private final List<String> userAgents;

  private AutoValue_RawData_Web(
      @Nullable List<String> paths,
      @Nullable List<String> userAgents) {
    // Both lists are kept by reference as passed, so edits the caller makes to a list after
    // build() show through here.
    this.paths = paths;
    this.userAgents = userAgents;
  }

  @Nullable
  @JsonProperty("paths")
  @Override
  public List<String> paths() {
    return paths;
  }

  /**
   * Serialized under the key useragents, which differs from the camel-case accessor name.
   */
  @Nullable
  @JsonProperty("useragents")
  @Override
  public List<String> userAgents() {
    return userAgents;
  }

  @Override
  public String toString() {
    return "Web{"
        + "paths=" + paths + ", "
        + "userAgents=" + userAgents
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.Web) {
      RawData.Web that = (RawData.Web) o;
      // List.equals is order-sensitive, so the same paths in a different order make two sections
      // unequal.
      return (this.paths == null ? that.paths() == null : this.paths.equals(that.paths()))
          && (this.userAgents == null ? that.userAgents() == null : this.userAgents.equals(that.userAgents()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (paths == null) ? 0 : paths.hashCode();
    h$ *= 1000003;
    h$ ^= (userAgents == null) ? 0 : userAgents.hashCode();
    return h$;
  }

  static final class Builder extends RawData.Web.Builder {
    private List<String> paths;
    private List<String> userAgents;
    @Override
    public RawData.Web.Builder paths(List<String> paths) {
      this.paths = paths;
      return this;
    }
    @Override
    public RawData.Web.Builder userAgents(List<String> userAgents) {
      this.userAgents = userAgents;
      return this;
    }
    @Override
    public RawData.Web build() {
      return new AutoValue_RawData_Web(
          this.paths,
          this.userAgents);
    }
  }

}
