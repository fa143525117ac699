// Stand-in for the runtime host's media type.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Optional;

public final class MediaType implements Serializable {

  public static final MediaType ANY = new MediaType("*", "*", null);
  public static final MediaType TEXT = new MediaType("text", "plain", null);
  public static final MediaType APPLICATION_JAVA = new MediaType("application", "java", null);

  private final String primaryType;
  private final String subType;
  private final Charset charset;

  private MediaType(String primaryType, String subType, Charset charset) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.charset = charset;
  }

  public static MediaType create(String primaryType, String subType, Charset charset) {
    return new MediaType(primaryType, subType, charset);
  }

  public String getPrimaryType() { return primaryType; }

  public String getSubType() { return subType; }

  public Optional<Charset> getCharset() { return Optional.ofNullable(charset); }

  public String toRfcString() {
    return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset.name());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && toRfcString().equals(((MediaType) o).toRfcString());
  }

  @Override
  public int hashCode() { return toRfcString().hashCode(); }

  @Override
  public String toString() { return toRfcString(); }
}
