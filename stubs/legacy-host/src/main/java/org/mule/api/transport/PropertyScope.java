// Stand-in for the older-generation host's org.mule.api.transport.PropertyScope: called members only.
package org.mule.api.transport;

public final class PropertyScope {
    public static final PropertyScope INBOUND = new PropertyScope("inbound");
    public static final PropertyScope INVOCATION = new PropertyScope("invocation");
    public static final PropertyScope OUTBOUND = new PropertyScope("outbound");
    public static final PropertyScope SESSION = new PropertyScope("session");
    private final String name;
    private PropertyScope(String name) { this.name = name; }
    public String getScopeName() { return name; }
    @Override public String toString() { return name; }
}
