// Stand-in for the older-generation host's org.mule.transport.NullPayload: called members only.
package org.mule.transport;

public final class NullPayload implements java.io.Serializable {
    private static final NullPayload INSTANCE = new NullPayload();

    public static NullPayload getInstance() { return INSTANCE; }

    public String toString() { return "{NullPayload}"; }
}
