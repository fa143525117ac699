// Stand-in for the runtime host type org.mule.runtime.api.lifecycle.Initialisable: called members only.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {
  String PHASE_NAME = "initialise";
  void initialise() throws InitialisationException;
}
