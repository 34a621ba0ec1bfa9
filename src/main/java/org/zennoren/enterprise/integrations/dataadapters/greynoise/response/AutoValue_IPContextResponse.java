/*
 * Holds one IP context response as an immutable value in which ip and seen are required and every
 * other property may be null. Its Builder collects properties through fluent setters, and build()
 * checks the required pair before calling the private constructor, which is the only way an
 * instance is created. The @JsonProperty names on the accessors map each property to its
 * snake_case JSON key, such as first_seen and raw_data. equals and hashCode cover all fourteen
 * properties, with a null field equal only to null.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_IPContextResponse extends IPContextResponse {

  private final String ip;

  /**
   * Primitive because build() refuses to proceed without it; the builder keeps a Boolean so it can
   * tell an unset value from false.
   */
  private final boolean seen;

  private final String classification;

  private final String firstSeen;

  private final String lastSeen;

  private final String actor;

  private final List<String> tags;

  /**
   * Boxed so an absent value stays null; the builder setter takes a primitive, so null here only
   * comes from never calling it.
   */
  private final Boolean spoofable;

  private final Boolean bot;

  private final List<String> cve;

  private final Boolean vpn;

  private final String vpnService;

  private final Metadata metadata;

  private final RawData rawData;

  private AutoValue_IPContextResponse(
      String ip,
      boolean seen,
      @Nullable String classification,
      @Nullable String firstSeen,
      @Nullable String lastSeen,
      @Nullable String actor,
      @Nullable List<String> tags,
      @Nullable Boolean spoofable,
      @Nullable Boolean bot,
      @Nullable List<String> cve,
      @Nullable Boolean vpn,
      @Nullable String vpnService,
      @Nullable Metadata metadata,
      @Nullable RawData rawData) {
    this.ip = ip;
    this.seen = seen;
    this.classification = classification;
    this.firstSeen = firstSeen;
    this.lastSeen = lastSeen;
    this.actor = actor;
    this.tags = tags;
    this.spoofable = spoofable;
    this.bot = bot;
    this.cve = cve;
    this.vpn = vpn;
    this.vpnService = vpnService;
    this.metadata = metadata;
    this.rawData = rawData;
  }

  @JsonProperty("ip")
  @Override
  public String ip() {
    return ip;
  }

  @JsonProperty("seen")
  @Override
  public boolean seen() {
    return seen;
  }

  @Nullable
  @JsonProperty("classification")
  @Override
  public String classification() {
    return classification;
  }

  @Nullable
  @JsonProperty("first_seen")
  @Override
  public String firstSeen() {
    return firstSeen;
  }

  @Nullable
  @JsonProperty("last_seen")
  @Override
  public String lastSeen() {
    return lastSeen;
  }

  @Nullable
  @JsonProperty("actor")
  @Override
  public String actor() {
    return actor;
  }

  @Nullable
  @JsonProperty("tags")
  @Override
  public List<String> tags() {
    return tags;
  }

  @Nullable
  @JsonProperty("spoofable")
  @Override
  public Boolean spoofable() {
    return spoofable;
  }

  @Nullable
  @JsonProperty("bot")
  @Override
  public Boolean bot() {
    return bot;
  }

  @Nullable
  @JsonProperty("cve")
  @Override
  public List<String> cve() {
    return cve;
  }

  @Nullable
  @JsonProperty("vpn")
  @Override
  public Boolean vpn() {
    return vpn;
  }

  @Nullable
  @JsonProperty("vpn_service")
  @Override
  public String vpnService() {
    return vpnService;
  }

  @Nullable
  @JsonProperty("metadata")
  @Override
  public Metadata metadata() {
    return metadata;
  }

  @Nullable
  @JsonProperty("raw_data")
  @Override
  public RawData rawData() {
    return rawData;
  }

  @Override
  public String toString() {
    // Null properties print as "null", and lists and nested values print through their own
    // toString.
    return "IPContextResponse{"
        + "ip=" + ip
        + ", seen=" + seen
        + ", classification=" + classification
        + ", firstSeen=" + firstSeen
        + ", lastSeen=" + lastSeen
        + ", actor=" + actor
        + ", tags=" + tags
        + ", spoofable=" + spoofable
        + ", bot=" + bot
        + ", cve=" + cve
        + ", vpn=" + vpn
        + ", vpnService=" + vpnService
        + ", metadata=" + metadata
        + ", rawData=" + rawData
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any IPContextResponse through its accessors rather than its fields, so a
    // different implementation holding the same values is equal.
    if (o instanceof IPContextResponse) {
      IPContextResponse that = (IPContextResponse) o;
      // ip is dereferenced directly because build() guarantees it is non-null; every other object
      // field goes through a null-safe check.
      return this.ip.equals(that.ip())
          && this.seen == that.seen()
          && (this.classification == null ? that.classification() == null : this.classification.equals(that.classification()))
          && (this.firstSeen == null ? that.firstSeen() == null : this.firstSeen.equals(that.firstSeen()))
          && (this.lastSeen == null ? that.lastSeen() == null : this.lastSeen.equals(that.lastSeen()))
          && (this.actor == null ? that.actor() == null : this.actor.equals(that.actor()))
          && (this.tags == null ? that.tags() == null : this.tags.equals(that.tags()))
          && (this.spoofable == null ? that.spoofable() == null : this.spoofable.equals(that.spoofable()))
          && (this.bot == null ? that.bot() == null : this.bot.equals(that.bot()))
          && (this.cve == null ? that.cve() == null : this.cve.equals(that.cve()))
          && (this.vpn == null ? that.vpn() == null : this.vpn.equals(that.vpn()))
          && (this.vpnService == null ? that.vpnService() == null : this.vpnService.equals(that.vpnService()))
          && (this.metadata == null ? that.metadata() == null : this.metadata.equals(that.metadata()))
          && (this.rawData == null ? that.rawData() == null : this.rawData.equals(that.rawData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field's hash, with int overflow wrapping.
    // For example, after the first step h is 1000003 ^ ip.hashCode(), and each null field adds 0.
    int h = 1;
    h *= 1000003;
    h ^= this.ip.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h ^= this.seen ? 1231 : 1237;
    h *= 1000003;
    h ^= (this.classification == null) ? 0 : this.classification.hashCode();
    h *= 1000003;
    h ^= (this.firstSeen == null) ? 0 : this.firstSeen.hashCode();
    h *= 1000003;
    h ^= (this.lastSeen == null) ? 0 : this.lastSeen.hashCode();
    h *= 1000003;
    h ^= (this.actor == null) ? 0 : this.actor.hashCode();
    h *= 1000003;
    h ^= (this.tags == null) ? 0 : this.tags.hashCode();
    h *= 1000003;
    h ^= (this.spoofable == null) ? 0 : this.spoofable.hashCode();
    h *= 1000003;
    h ^= (this.bot == null) ? 0 : this.bot.hashCode();
    h *= 1000003;
    h ^= (this.cve == null) ? 0 : this.cve.hashCode();
    h *= 1000003;
    h ^= (this.vpn == null) ? 0 : this.vpn.hashCode();
    h *= 1000003;
    h ^= (this.vpnService == null) ? 0 : this.vpnService.hashCode();
    h *= 1000003;
    h ^= (this.metadata == null) ? 0 : this.metadata.hashCode();
    h *= 1000003;
    h ^= (this.rawData == null) ? 0 : this.rawData.hashCode();
    return h;
  }

  /**
   * Values are held until build(), and the last call to each setter wins.
   */
  static final class Builder extends IPContextResponse.Builder {
    private String ip;
    private Boolean seen;
    private String classification;
    private String firstSeen;
    private String lastSeen;
    private String actor;
    private List<String> tags;
    private Boolean spoofable;
    private Boolean bot;
    private List<String> cve;
    private Boolean vpn;
    private String vpnService;
    private Metadata metadata;
    private RawData rawData;
    @Override
    public IPContextResponse.Builder ip(String ip) {
      // A null ip fails here at once rather than later in build().
      if (ip == null) {
        throw new NullPointerException("Null ip");
      }
      this.ip = ip;
      return this;
    }
    @Override
    public IPContextResponse.Builder seen(boolean seen) {
      // Autoboxed into the Boolean field, which stays null until this is called, so build() can
      // detect that seen was never set.
      this.seen = seen;
      return this;
    }
    @Override
    public IPContextResponse.Builder classification(String classification) {
      this.classification = classification;
      return this;
    }
    @Override
    public IPContextResponse.Builder firstSeen(String firstSeen) {
      this.firstSeen = firstSeen;
      return this;
    }
    @Override
    public IPContextResponse.Builder lastSeen(String lastSeen) {
      this.lastSeen = lastSeen;
      return this;
    }
    @Override
    public IPContextResponse.Builder actor(String actor) {
      this.actor = actor;
      return this;
    }
    @Override
    public IPContextResponse.Builder tags(List<String> tags) {
      // The list reference is stored as given, so later changes to the caller's list show in the
      // built value.
      this.tags = tags;
      return this;
    }
    @Override
    public IPContextResponse.Builder spoofable(boolean spoofable) {
      this.spoofable = spoofable;
      return this;
    }
    @Override
    public IPContextResponse.Builder bot(boolean bot) {
      this.bot = bot;
      return this;
    }
    @Override
    public IPContextResponse.Builder cve(List<String> cve) {
      this.cve = cve;
      return this;
    }
    @Override
    public IPContextResponse.Builder vpn(boolean vpn) {
      this.vpn = vpn;
      return this;
    }
    @Override
    public IPContextResponse.Builder vpnService(String vpnService) {
      this.vpnService = vpnService;
      return this;
    }
    @Override
    public IPContextResponse.Builder metadata(Metadata metadata) {
      this.metadata = metadata;
      return this;
    }
    @Override
    public IPContextResponse.Builder rawData(RawData rawData) {
      this.rawData = rawData;
      return this;
    }
    @Override
    public IPContextResponse build() {
      // The names of unset required properties are appended in turn; e.g. with neither set, the
      // message is "Missing required properties: ip seen".
      String missing = "";
      if (ip == null) {
        missing += " ip";
      }
      if (seen == null) {
        missing += " seen";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Optional properties that were never set pass through as null.
      return new AutoValue_IPContextResponse(
          this.ip,
          this.seen,
          this.classification,
          this.firstSeen,
          this.lastSeen,
          this.actor,
          this.tags,
          this.spoofable,
          this.bot,
          this.cve,
          this.vpn,
          this.vpnService,
          this.metadata,
          this.rawData);
    }
  }

}
