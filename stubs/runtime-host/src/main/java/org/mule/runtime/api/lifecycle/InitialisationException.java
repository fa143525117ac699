// Stand-in for the runtime host type org.mule.runtime.api.lifecycle.InitialisationException: called members only.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
public class InitialisationException extends MuleException {
  private final transient Initialisable component;
  public InitialisationException(I18nMessage message, Initialisable component) { super(message); this.component = component; }
  public InitialisationException(I18nMessage message, Throwable cause, Initialisable component) { super(message, cause); this.component = component; }
  public InitialisationException(Throwable cause, Initialisable component) { super(cause); this.component = component; }
  public Initialisable getComponent() { return component; }
}
