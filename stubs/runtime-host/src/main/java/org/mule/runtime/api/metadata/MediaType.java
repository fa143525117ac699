// Stand-in for the runtime host's media type: called members only.
package org.mule.runtime.api.metadata;

import java.util.Locale;

public final class MediaType {

  public static final MediaType ANY = new MediaType("*", "*");
  public static final MediaType TEXT = new MediaType("text", "plain");
  public static final MediaType BINARY = new MediaType("application", "octet-stream");
  public static final MediaType APPLICATION_JSON = new MediaType("application", "json");

  private final String primaryType;
  private final String subType;

  private MediaType(String primaryType, String subType) {
    this.primaryType = primaryType;
    this.subType = subType;
  }

  public static MediaType create(String primaryType, String subType) {
    return new MediaType(primaryType.toLowerCase(Locale.ROOT), subType.toLowerCase(Locale.ROOT));
  }

  public static MediaType parse(String mediaType) {
    String type = mediaType.split(";")[0].trim();
    String[] parts = type.split("/");
    return create(parts[0], parts.length > 1 ? parts[1] : "*");
  }

  public String getPrimaryType() {
    return primaryType;
  }

  public String getSubType() {
    return subType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && ((MediaType) o).primaryType.equals(primaryType) && ((MediaType) o).subType.equals(subType);
  }

  @Override
  public int hashCode() {
    return primaryType.hashCode() * 31 + subType.hashCode();
  }

  @Override
  public String toString() {
    return primaryType + "/" + subType;
  }
}
