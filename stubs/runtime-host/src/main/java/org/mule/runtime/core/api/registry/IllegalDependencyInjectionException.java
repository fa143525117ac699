// Stand-in for the runtime host type org.mule.runtime.core.api.registry.IllegalDependencyInjectionException: called members only.
package org.mule.runtime.core.api.registry;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
public class IllegalDependencyInjectionException extends MuleRuntimeException {
  public IllegalDependencyInjectionException(I18nMessage message) { super(message); }
}
