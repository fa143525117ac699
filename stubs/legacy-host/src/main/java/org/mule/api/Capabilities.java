// Stand-in for the older-generation host's org.mule.api.Capabilities: called members only.
package org.mule.api;

public interface Capabilities {
    boolean isCapableOf(Capability capability);
}
