// Stand-in for the runtime host's registry failure.
package org.mule.runtime.core.privileged.registry;

import org.mule.runtime.api.exception.MuleException;

public class RegistrationException extends MuleException {

  public RegistrationException(String message) {
    super(message);
  }
}
