/*
 * An immutable value holding one available-content entry in which all five fields are required;
 * the constructor throws NullPointerException on a null. The JsonProperty annotations on the
 * accessors set the JSON names, and contentExpiratino maps to "contentExpiration". equals and
 * hashCode cover all five fields, and equals accepts any ContentRecord, not just this class.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ContentRecord extends ContentRecord {

  private final String contentType;

  private final String contentId;

  private final String contentUri;

  private final String contentCreated;

  private final String contentExpiratino;

  /**
   * Checks run in argument order, so the first null argument is the one named in the exception
   * message.
   */
  AutoValue_ContentRecord(
      String contentType,
      String contentId,
      String contentUri,
      String contentCreated,
      String contentExpiratino) {
    if (contentType == null) {
      throw new NullPointerException("Null contentType");
    }
    this.contentType = contentType;
    if (contentId == null) {
      throw new NullPointerException("Null contentId");
    }
    this.contentId = contentId;
    if (contentUri == null) {
      throw new NullPointerException("Null contentUri");
    }
    this.contentUri = contentUri;
    if (contentCreated == null) {
      throw new NullPointerException("Null contentCreated");
    }
    this.contentCreated = contentCreated;
    if (contentExpiratino == null) {
      throw new NullPointerException("Null contentExpiratino");
    }
    this.contentExpiratino = contentExpiratino;
  }

  @Override
  @JsonProperty("contentType")
  public String contentType() {
    return contentType;
  }

  @Override
  @JsonProperty("contentId")
  public String contentId() {
    return contentId;
  }

  @Override
  @JsonProperty("contentUri")
  public String contentUri() {
    return contentUri;
  }

  @Override
  @JsonProperty("contentCreated")
  public String contentCreated() {
    return contentCreated;
  }

  /**
   * The JSON field name is contentExpiration, while the accessor and toString keep
   * contentExpiratino.
   */
  @Override
  @JsonProperty("contentExpiration")
  public String contentExpiratino() {
    return contentExpiratino;
  }

  @Override
  public String toString() {
    return "ContentRecord{"
        + "contentType=" + contentType + ", "
        + "contentId=" + contentId + ", "
        + "contentUri=" + contentUri + ", "
        + "contentCreated=" + contentCreated + ", "
        + "contentExpiratino=" + contentExpiratino
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other object's accessors, so any ContentRecord holding equal strings is
    // equal, whatever its concrete class.
    if (o instanceof ContentRecord) {
      ContentRecord that = (ContentRecord) o;
      return this.contentType.equals(that.contentType())
          && this.contentId.equals(that.contentId())
          && this.contentUri.equals(that.contentUri())
          && this.contentCreated.equals(that.contentCreated())
          && this.contentExpiratino.equals(that.contentExpiratino());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, wrapping on int overflow.
    // After the first two steps h$ is 1000003 ^ contentType.hashCode(). Because each field enters
    // at a different step, swapping two field values usually changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= contentType.hashCode();
    h$ *= 1000003;
    h$ ^= contentId.hashCode();
    h$ *= 1000003;
    h$ ^= contentUri.hashCode();
    h$ *= 1000003;
    h$ ^= contentCreated.hashCode();
    h$ *= 1000003;
    h$ ^= contentExpiratino.hashCode();
    return h$;
  }

}
