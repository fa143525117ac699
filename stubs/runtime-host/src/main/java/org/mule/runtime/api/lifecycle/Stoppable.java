// Stand-in for the runtime host's stop lifecycle phase.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Stoppable {

  void stop() throws MuleException;
}
