// Stand-in for the older-generation host's org.mule.api.store.ObjectStoreNotAvaliableException: called members only.
package org.mule.api.store;

import org.mule.config.i18n.Message;

public class ObjectStoreNotAvaliableException extends ObjectStoreException {
    public ObjectStoreNotAvaliableException() { super(); }
    public ObjectStoreNotAvaliableException(Message message) { super(message); }
    public ObjectStoreNotAvaliableException(Message message, Throwable cause) { super(message, cause); }
    public ObjectStoreNotAvaliableException(Throwable cause) { super(cause); }
}
