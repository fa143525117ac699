// Stand-in for the older-generation host's org.mule.api.store.ObjectDoesNotExistException: called members only.
package org.mule.api.store;

import org.mule.config.i18n.Message;

public class ObjectDoesNotExistException extends ObjectStoreException {
    public ObjectDoesNotExistException() { super(); }
    public ObjectDoesNotExistException(Message message) { super(message); }
    public ObjectDoesNotExistException(Message message, Throwable cause) { super(message, cause); }
    public ObjectDoesNotExistException(Throwable cause) { super(cause); }
}
