// Stand-in for the older-generation host's org.mule.util.Preconditions: called members only.
package org.mule.util;

public class Preconditions {
    public static void checkArgument(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    public static void checkState(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
}
