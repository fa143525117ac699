// Stand-in for the runtime host's dependency injector.
package org.mule.runtime.core.api;

import org.mule.runtime.api.exception.MuleException;

public interface Injector {
  <T> T inject(T object) throws MuleException;
}
