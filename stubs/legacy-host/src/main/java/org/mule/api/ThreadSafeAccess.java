// Stand-in for the older-generation host's org.mule.api.ThreadSafeAccess: called members only.
package org.mule.api;

public interface ThreadSafeAccess {
    void resetAccessControl();
    ThreadSafeAccess newThreadCopy();
}
