// Stand-in for the runtime host's start lifecycle phase.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Startable {

  void start() throws MuleException;
}
