// Stand-in for the runtime host's lifecycle phase: called members only.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
