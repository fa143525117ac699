// Stand-in for the runtime host type org.mule.runtime.api.lifecycle.Startable: called members only.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
public interface Startable {
  void start() throws MuleException;
}
