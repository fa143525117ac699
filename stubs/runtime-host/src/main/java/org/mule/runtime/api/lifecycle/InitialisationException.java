// Stand-in for the runtime host's failure of the initialise phase.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public class InitialisationException extends MuleException {

  private final transient Object component;

  public InitialisationException(Throwable cause, Initialisable component) {
    super(cause);
    this.component = component;
  }

  public Object getComponent() {
    return component;
  }
}
