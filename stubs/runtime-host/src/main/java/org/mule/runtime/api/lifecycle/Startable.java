// Stand-in for the runtime host's lifecycle phase.
package org.mule.runtime.api.lifecycle;

public interface Startable {
  void start() throws org.mule.runtime.api.exception.MuleException;
}
