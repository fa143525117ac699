// Stand-in for the older-generation host's org.mule.api.MuleRuntimeException: called members only.
package org.mule.api;

import org.mule.config.i18n.Message;

public class MuleRuntimeException extends RuntimeException {
    public MuleRuntimeException(Message message) { super(message == null ? null : message.getMessage()); }
    public MuleRuntimeException(Message message, Throwable cause) { super(message == null ? null : message.getMessage(), cause); }
    public MuleRuntimeException(String message) { super(message); }
    public MuleRuntimeException(String message, Throwable cause) { super(message, cause); }
    public MuleRuntimeException(Throwable cause) { super(cause); }
}
