// Stand-in for the runtime host's UUID helper.
package org.mule.runtime.core.api.util;

public final class UUID {

  private UUID() {}

  public static String getUUID() {
    return java.util.UUID.randomUUID().toString();
  }
}
