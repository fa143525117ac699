// Stand-in for the runtime host type org.mule.runtime.api.serialization.SerializationException: called members only.
package org.mule.runtime.api.serialization;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
public class SerializationException extends MuleRuntimeException {
  public SerializationException(I18nMessage message, Throwable cause) { super(message, cause); }
  public SerializationException(String message, Throwable cause) { super(I18nMessageFactory.createStaticMessage(message), cause); }
}
