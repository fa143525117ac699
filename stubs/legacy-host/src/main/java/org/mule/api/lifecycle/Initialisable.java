// Stand-in for the older-generation host's org.mule.api.lifecycle.Initialisable: called members only.
package org.mule.api.lifecycle;

public interface Initialisable {
    void initialise() throws InitialisationException;
}
