// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectStoreException: called members only.
package org.mule.runtime.api.store;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
public class ObjectStoreException extends MuleException {
  public ObjectStoreException() { super(); }
  public ObjectStoreException(I18nMessage message) { super(message); }
  public ObjectStoreException(I18nMessage message, Throwable cause) { super(message, cause); }
  public ObjectStoreException(Throwable cause) { super(cause); }
}
