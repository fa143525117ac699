// Stand-in for the runtime host's media type.
package org.mule.runtime.api.metadata;

public final class MediaType {

  public static final MediaType APPLICATION_JSON = new MediaType("application", "json");

  private final String primaryType;
  private final String subType;

  private MediaType(String primaryType, String subType) {
    this.primaryType = primaryType;
    this.subType = subType;
  }

  public String toRfcString() {
    return primaryType + "/" + subType;
  }
}
