// Stand-in for the runtime host's initialisation failure.
package org.mule.runtime.api.lifecycle;

public class InitialisationException extends org.mule.runtime.api.exception.MuleException {
  public InitialisationException(Throwable cause, Initialisable component) { super(cause); }
  public InitialisationException(String message, Throwable cause, Initialisable component) { super(message, cause); }
}
