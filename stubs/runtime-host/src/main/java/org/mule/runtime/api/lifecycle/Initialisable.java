// Stand-in for the runtime host's initialise lifecycle phase.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
