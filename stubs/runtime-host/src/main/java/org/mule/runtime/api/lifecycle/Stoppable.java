// Stand-in for the runtime host's lifecycle phase.
package org.mule.runtime.api.lifecycle;

public interface Stoppable {
  void stop() throws org.mule.runtime.api.exception.MuleException;
}
