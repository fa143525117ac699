// Stand-in for the runtime host's object store failure of that name.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectAlreadyExistsException extends ObjectStoreException {

  public ObjectAlreadyExistsException(I18nMessage message) {
    super(message);
  }
}
