// Stand-in for the older-generation host's org.mule.util.UUID: called members only.
package org.mule.util;

public final class UUID {
    private UUID() { }
    public static String getUUID() { return java.util.UUID.randomUUID().toString(); }
}
