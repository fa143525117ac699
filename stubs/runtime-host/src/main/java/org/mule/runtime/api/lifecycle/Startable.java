// Stand-in for the runtime host's lifecycle phase: called members only.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Startable {

  void start() throws MuleException;
}
