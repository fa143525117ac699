// Stand-in for the older-generation host's org.mule.api.store.ObjectAlreadyExistsException: called members only.
package org.mule.api.store;

import org.mule.config.i18n.Message;

public class ObjectAlreadyExistsException extends ObjectStoreException {
    public ObjectAlreadyExistsException() { super(); }
    public ObjectAlreadyExistsException(Message message) { super(message); }
    public ObjectAlreadyExistsException(Message message, Throwable cause) { super(message, cause); }
    public ObjectAlreadyExistsException(Throwable cause) { super(cause); }
}
