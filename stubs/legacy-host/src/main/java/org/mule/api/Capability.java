// Stand-in for the older-generation host's org.mule.api.Capability: called members only.
package org.mule.api;

public enum Capability {
    LIFECYCLE_CAPABLE
}
