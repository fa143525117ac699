// Stand-in for the runtime host's media type helpers: called members only.
package org.mule.runtime.api.metadata;

public class MediaTypeUtils {

  /**
   * Text, JSON, XML and similar types are string representable; binary ones are not.
   */
  public static boolean isStringRepresentable(MediaType mediaType) {
    String primary = mediaType.getPrimaryType();
    String sub = mediaType.getSubType();
    return "text".equals(primary) || sub.endsWith("json") || sub.endsWith("xml") || sub.equals("javascript")
        || sub.equals("x-www-form-urlencoded") || sub.equals("dw") || sub.equals("csv");
  }
}
