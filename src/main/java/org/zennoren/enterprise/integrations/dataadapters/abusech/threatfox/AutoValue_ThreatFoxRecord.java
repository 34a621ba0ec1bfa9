/*
 * Holds one ThreatFox indicator entry as an immutable value: when it was first and last seen, its
 * id, value and type, threat and malware details, a confidence level, reference, tags, an
 * anonymity flag and a reporter. Instances come from the nested Builder, which rejects null for
 * each object-typed field except lastSeenUtc, and whose build lists every unset required field
 * before calling the private constructor. Accessors carry the snake_case JSON key names, and
 * equals, hashCode and toString cover all fourteen fields.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_ThreatFoxRecord extends ThreatFoxRecord {

  private final DateTime firstSeenUtc;

  private final String iocId;

  private final String iocValue;

  private final String iocType;

  private final String threatType;

  private final String fkMalware;

  private final List<String> malwareAlias;

  private final String malwarePrintable;

  /**
   * The only field allowed to be null; equals, hashCode and toString each handle that case.
   */
  private final DateTime lastSeenUtc;

  private final int confidenceLevel;

  private final String reference;

  private final List<String> tags;

  private final boolean anonymous;

  private final String reporter;

  /**
   * Called from build only after every required field was checked, so all fields but lastSeenUtc
   * are non-null here.
   */
  private AutoValue_ThreatFoxRecord(
      DateTime firstSeenUtc,
      String iocId,
      String iocValue,
      String iocType,
      String threatType,
      String fkMalware,
      List<String> malwareAlias,
      String malwarePrintable,
      @Nullable DateTime lastSeenUtc,
      int confidenceLevel,
      String reference,
      List<String> tags,
      boolean anonymous,
      String reporter) {
    this.firstSeenUtc = firstSeenUtc;
    this.iocId = iocId;
    this.iocValue = iocValue;
    this.iocType = iocType;
    this.threatType = threatType;
    this.fkMalware = fkMalware;
    this.malwareAlias = malwareAlias;
    this.malwarePrintable = malwarePrintable;
    this.lastSeenUtc = lastSeenUtc;
    this.confidenceLevel = confidenceLevel;
    this.reference = reference;
    this.tags = tags;
    this.anonymous = anonymous;
    this.reporter = reporter;
  }

  @Override
  @JsonProperty("first_seen_utc")
  public DateTime firstSeenUtc() {
    return firstSeenUtc;
  }

  @Override
  @JsonProperty("ioc_id")
  public String iocId() {
    return iocId;
  }

  @Override
  @JsonProperty("ioc_value")
  public String iocValue() {
    return iocValue;
  }

  @Override
  @JsonProperty("ioc_type")
  public String iocType() {
    return iocType;
  }

  @Override
  @JsonProperty("threat_type")
  public String threatType() {
    return threatType;
  }

  @Override
  @JsonProperty("fk_malware")
  public String fkMalware() {
    return fkMalware;
  }

  @Override
  @JsonProperty("malware_alias")
  public List<String> malwareAlias() {
    return malwareAlias;
  }

  @Override
  @JsonProperty("malware_printable")
  public String malwarePrintable() {
    return malwarePrintable;
  }

  /**
   * Returns null when the builder never set a last-seen time or was given null.
   */
  @Nullable
  @Override
  @JsonProperty("last_seen_utc")
  public DateTime lastSeenUtc() {
    return lastSeenUtc;
  }

  @Override
  @JsonProperty("confidence_level")
  public int confidenceLevel() {
    return confidenceLevel;
  }

  @Override
  @JsonProperty("reference")
  public String reference() {
    return reference;
  }

  @Override
  @JsonProperty("tags")
  public List<String> tags() {
    return tags;
  }

  @Override
  @JsonProperty("anonymous")
  public boolean anonymous() {
    return anonymous;
  }

  @Override
  @JsonProperty("reporter")
  public String reporter() {
    return reporter;
  }

  @Override
  public String toString() {
    // Prints every field, a null lastSeenUtc as "null" and the two lists through their own
    // toString.
    return "ThreatFoxRecord{"
        + "firstSeenUtc=" + firstSeenUtc + ", "
        + "iocId=" + iocId + ", "
        + "iocValue=" + iocValue + ", "
        + "iocType=" + iocType + ", "
        + "threatType=" + threatType + ", "
        + "fkMalware=" + fkMalware + ", "
        + "malwareAlias=" + malwareAlias + ", "
        + "malwarePrintable=" + malwarePrintable + ", "
        + "lastSeenUtc=" + lastSeenUtc + ", "
        + "confidenceLevel=" + confidenceLevel + ", "
        + "reference=" + reference + ", "
        + "tags=" + tags + ", "
        + "anonymous=" + anonymous + ", "
        + "reporter=" + reporter
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ThreatFoxRecord) {
      ThreatFoxRecord that = (ThreatFoxRecord) o;
      // Reads the other side through its accessors, so any ThreatFoxRecord subtype can compare
      // equal; Joda DateTime equality checks both the instant and the chronology, so the same
      // moment in different time zones makes records unequal.
      return this.firstSeenUtc.equals(that.firstSeenUtc())
           && this.iocId.equals(that.iocId())
           && this.iocValue.equals(that.iocValue())
           && this.iocType.equals(that.iocType())
           && this.threatType.equals(that.threatType())
           && this.fkMalware.equals(that.fkMalware())
           && this.malwareAlias.equals(that.malwareAlias())
           && this.malwarePrintable.equals(that.malwarePrintable())
           && (this.lastSeenUtc == null ? that.lastSeenUtc() == null : this.lastSeenUtc.equals(that.lastSeenUtc()))
           && this.confidenceLevel == that.confidenceLevel()
           && this.reference.equals(that.reference())
           && this.tags.equals(that.tags())
           && this.anonymous == that.anonymous()
           && this.reporter.equals(that.reporter());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and XORs in that
    // field's hash; the first step gives 1000003 before firstSeenUtc's hash is applied. Equal
    // records get equal hashes as long as this method and equals cover the same fields.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= firstSeenUtc.hashCode();
    h$ *= 1000003;
    h$ ^= iocId.hashCode();
    h$ *= 1000003;
    h$ ^= iocValue.hashCode();
    h$ *= 1000003;
    h$ ^= iocType.hashCode();
    h$ *= 1000003;
    h$ ^= threatType.hashCode();
    h$ *= 1000003;
    h$ ^= fkMalware.hashCode();
    h$ *= 1000003;
    h$ ^= malwareAlias.hashCode();
    h$ *= 1000003;
    h$ ^= malwarePrintable.hashCode();
    h$ *= 1000003;
    // A null lastSeenUtc contributes 0, matching equals, which treats two nulls as equal.
    h$ ^= (lastSeenUtc == null) ? 0 : lastSeenUtc.hashCode();
    h$ *= 1000003;
    // An int serves as its own hash, so the level is XORed in directly.
    h$ ^= confidenceLevel;
    h$ *= 1000003;
    h$ ^= reference.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    h$ ^= anonymous ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= reporter.hashCode();
    return h$;
  }

  /**
   * Each setter returns this for chaining and may be called again to overwrite; build does not
   * reset anything, so one builder can make several records from its current values.
   */
  static final class Builder extends ThreatFoxRecord.Builder {
    private DateTime firstSeenUtc;
    private String iocId;
    private String iocValue;
    private String iocType;
    private String threatType;
    private String fkMalware;
    private List<String> malwareAlias;
    private String malwarePrintable;
    /**
     * Neither its setter nor build checks it, so leaving it unset gives a record with a null
     * last-seen time.
     */
    private DateTime lastSeenUtc;
    /**
     * Boxed, like anonymous, so build can tell an unset value from 0 or false; both are unboxed
     * into primitive fields when the record is made.
     */
    private Integer confidenceLevel;
    private String reference;
    private List<String> tags;
    private Boolean anonymous;
    private String reporter;
    Builder() {
    }
    @Override
    public ThreatFoxRecord.Builder firstSeenUtc(DateTime firstSeenUtc) {
      if (firstSeenUtc == null) {
        throw new NullPointerException("Null firstSeenUtc");
      }
      this.firstSeenUtc = firstSeenUtc;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder iocId(String iocId) {
      if (iocId == null) {
        throw new NullPointerException("Null iocId");
      }
      this.iocId = iocId;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder iocValue(String iocValue) {
      if (iocValue == null) {
        throw new NullPointerException("Null iocValue");
      }
      this.iocValue = iocValue;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder iocType(String iocType) {
      if (iocType == null) {
        throw new NullPointerException("Null iocType");
      }
      this.iocType = iocType;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder threatType(String threatType) {
      if (threatType == null) {
        throw new NullPointerException("Null threatType");
      }
      this.threatType = threatType;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder fkMalware(String fkMalware) {
      if (fkMalware == null) {
        throw new NullPointerException("Null fkMalware");
      }
      this.fkMalware = fkMalware;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder malwareAlias(List<String> malwareAlias) {
      if (malwareAlias == null) {
        throw new NullPointerException("Null malwareAlias");
      }
      // Keeps the caller's list object as is, and build hands that same object to the record; the
      // tags setter does the same.
      this.malwareAlias = malwareAlias;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder malwarePrintable(String malwarePrintable) {
      if (malwarePrintable == null) {
        throw new NullPointerException("Null malwarePrintable");
      }
      this.malwarePrintable = malwarePrintable;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder lastSeenUtc(@Nullable DateTime lastSeenUtc) {
      // Null is accepted and replaces any value set earlier.
      this.lastSeenUtc = lastSeenUtc;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder confidenceLevel(int confidenceLevel) {
      // Any int is accepted, including negatives; it is autoboxed into the Integer field.
      this.confidenceLevel = confidenceLevel;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder reference(String reference) {
      if (reference == null) {
        throw new NullPointerException("Null reference");
      }
      this.reference = reference;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder tags(List<String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder anonymous(boolean anonymous) {
      this.anonymous = anonymous;
      return this;
    }
    @Override
    public ThreatFoxRecord.Builder reporter(String reporter) {
      if (reporter == null) {
        throw new NullPointerException("Null reporter");
      }
      this.reporter = reporter;
      return this;
    }
    @Override
    public ThreatFoxRecord build() {
      // Gathers the names of all unset required fields in declaration order, e.g. a builder
      // lacking only tags and reporter fails with "Missing required properties: tags reporter".
      String missing = "";
      if (this.firstSeenUtc == null) {
        missing += " firstSeenUtc";
      }
      if (this.iocId == null) {
        missing += " iocId";
      }
      if (this.iocValue == null) {
        missing += " iocValue";
      }
      if (this.iocType == null) {
        missing += " iocType";
      }
      if (this.threatType == null) {
        missing += " threatType";
      }
      if (this.fkMalware == null) {
        missing += " fkMalware";
      }
      if (this.malwareAlias == null) {
        missing += " malwareAlias";
      }
      if (this.malwarePrintable == null) {
        missing += " malwarePrintable";
      }
      if (this.confidenceLevel == null) {
        missing += " confidenceLevel";
      }
      if (this.reference == null) {
        missing += " reference";
      }
      if (this.tags == null) {
        missing += " tags";
      }
      if (this.anonymous == null) {
        missing += " anonymous";
      }
      if (this.reporter == null) {
        missing += " reporter";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // lastSeenUtc is passed even when null; unboxing confidenceLevel and anonymous here cannot
      // fail because the checks above ensured both were set.
      return new AutoValue_ThreatFoxRecord(
          this.firstSeenUtc,
          this.iocId,
          this.iocValue,
          this.iocType,
          this.threatType,
          this.fkMalware,
          this.malwareAlias,
          this.malwarePrintable,
          this.lastSeenUtc,
          this.confidenceLevel,
          this.reference,
          this.tags,
          this.anonymous,
          this.reporter);
    }
  }

}
