// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectAlreadyExistsException: called members only.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;
public class ObjectAlreadyExistsException extends ObjectStoreException {
  public ObjectAlreadyExistsException(I18nMessage message) { super(message); }
}
