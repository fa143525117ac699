// Stand-in for the runtime host's UUID.
package org.mule.runtime.core.internal.util;

public final class UUID {
  public static String getUUID() { return java.util.UUID.randomUUID().toString(); }
}
