// Stand-in for the older-generation host's org.mule.api.cache.InvalidateCacheException: called members only.
package org.mule.api.cache;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.Message;

public class InvalidateCacheException extends MuleRuntimeException {
    public InvalidateCacheException(Message message) { super(message); }
    public InvalidateCacheException(Message message, Throwable cause) { super(message, cause); }
    public InvalidateCacheException(String message) { super(message); }
    public InvalidateCacheException(String message, Throwable cause) { super(message, cause); }
}
