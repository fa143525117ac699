// Stand-in for the runtime host's string helpers: called members only.
package org.mule.runtime.core.api.util;

public class StringUtils {

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
