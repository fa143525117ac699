// Stand-in for the runtime host type org.mule.runtime.api.metadata.MediaType: called members only.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Optional;
public final class MediaType implements Serializable {
  public static final MediaType ANY = new MediaType("*", "*", null);
  public static final MediaType TEXT = new MediaType("text", "plain", null);
  public static final MediaType APPLICATION_JAVA = new MediaType("application", "java", null);
  public static final MediaType BINARY = new MediaType("application", "octet-stream", null);
  public static final MediaType APPLICATION_JSON = new MediaType("application", "json", null);
  private final String primaryType;
  private final String subType;
  private final String charset;
  private MediaType(String primaryType, String subType, String charset) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.charset = charset;
  }
  public static MediaType create(String primaryType, String subType) { return new MediaType(primaryType, subType, null); }
  /** Parses "type/subtype[; charset=x]". */
  public static MediaType parse(String mediaType) {
    String[] parts = mediaType.split(";");
    String[] types = parts[0].trim().split("/");
    String charset = null;
    for (int i = 1; i < parts.length; i++) {
      String[] kv = parts[i].trim().split("=");
      if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("charset")) {
        charset = kv[1].trim();
      }
    }
    return new MediaType(types[0], types.length > 1 ? types[1] : "*", charset);
  }
  public String getPrimaryType() { return primaryType; }
  public String getSubType() { return subType; }
  public Optional<Charset> getCharset() { return Optional.ofNullable(charset).map(Charset::forName); }
  public MediaType withCharset(Charset charset) { return new MediaType(primaryType, subType, charset == null ? null : charset.name()); }
  public String toRfcString() { return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset); }
  @Override public String toString() { return toRfcString(); }
  @Override public boolean equals(Object o) {
    return o instanceof MediaType && toRfcString().equalsIgnoreCase(((MediaType) o).toRfcString());
  }
  @Override public int hashCode() { return toRfcString().toLowerCase().hashCode(); }
  /** Same primary type and sub type, whatever the parameters. */
  public boolean matches(MediaType other) {
    return other != null && primaryType.equalsIgnoreCase(other.primaryType) && subType.equalsIgnoreCase(other.subType);
  }
}
