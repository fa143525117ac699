// Stand-in for the runtime host's lifecycle exception: called members only.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public class InitialisationException extends MuleException {

  public InitialisationException(Throwable cause, Initialisable component) {
    super(cause);
  }
}
