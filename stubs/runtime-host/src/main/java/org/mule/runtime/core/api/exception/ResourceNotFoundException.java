// Stand-in for the runtime host type org.mule.runtime.core.api.exception.ResourceNotFoundException: called members only.
package org.mule.runtime.core.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
public class ResourceNotFoundException extends MuleRuntimeException {
  public ResourceNotFoundException(I18nMessage message) { super(message); }
}
