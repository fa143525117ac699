// Stand-in for the runtime host's serialization failure.
package org.mule.runtime.api.serialization;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class SerializationException extends MuleRuntimeException {

  public SerializationException(String message, Throwable cause) {
    super(I18nMessageFactory.createStaticMessage(message), cause);
  }
}
