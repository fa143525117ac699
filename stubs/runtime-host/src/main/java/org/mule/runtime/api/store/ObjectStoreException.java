// Stand-in for the runtime host's object store failure.
package org.mule.runtime.api.store;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectStoreException extends MuleException {

  public ObjectStoreException() {
    super();
  }

  public ObjectStoreException(I18nMessage message) {
    super(message.getMessage());
  }

  public ObjectStoreException(Throwable cause) {
    super(cause);
  }
}
