// Stand-in for the runtime host type org.mule.runtime.core.api.Injector: called members only.
package org.mule.runtime.core.api;

import org.mule.runtime.api.exception.MuleException;
public interface Injector {
  <T> T inject(T object) throws MuleException;
}
