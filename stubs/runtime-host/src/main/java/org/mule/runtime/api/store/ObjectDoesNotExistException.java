// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectDoesNotExistException: called members only.
package org.mule.runtime.api.store;

import org.mule.runtime.api.i18n.I18nMessage;
public class ObjectDoesNotExistException extends ObjectStoreException {
  public ObjectDoesNotExistException(I18nMessage message) { super(message); }
}
