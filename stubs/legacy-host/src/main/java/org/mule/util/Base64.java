// Stand-in for the older-generation host's org.mule.util.Base64: called members only.
package org.mule.util;

public final class Base64 {
    private Base64() { }

    public static String encodeBytes(byte[] source) { return java.util.Base64.getEncoder().encodeToString(source); }
    public static byte[] decode(String source) { return java.util.Base64.getDecoder().decode(source); }
}
