// Stand-in for the older-generation host's org.mule.api.NamedObject: called members only.
package org.mule.api;

public interface NamedObject {
    String getName();
}
