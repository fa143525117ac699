// Stand-in for the older-generation host's org.mule.api.store.ObjectStoreException: called members only.
package org.mule.api.store;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ObjectStoreException extends MuleException {
    public ObjectStoreException() { super(); }
    public ObjectStoreException(Message message) { super(message); }
    public ObjectStoreException(Message message, Throwable cause) { super(message, cause); }
    public ObjectStoreException(Throwable cause) { super(cause); }
}
