// Stand-in for the runtime host type org.mule.runtime.api.exception.DefaultMuleException: called members only.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;
public class DefaultMuleException extends MuleException {
  public DefaultMuleException(String message) { super(message); }
  public DefaultMuleException(I18nMessage message) { super(message); }
  public DefaultMuleException(I18nMessage message, Throwable cause) { super(message, cause); }
  public DefaultMuleException(Throwable cause) { super(cause); }
  public DefaultMuleException(String message, Throwable cause) { super(org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage(message), cause); }
}
