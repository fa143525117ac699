// Stand-in for the older-generation host's org.mule.api.MuleException: called members only.
package org.mule.api;

import org.mule.config.i18n.Message;

public abstract class MuleException extends Exception {
    public MuleException() { super(); }
    public MuleException(String message) { super(message); }
    public MuleException(Message message) { super(message == null ? null : message.getMessage()); }
    public MuleException(Message message, Throwable cause) { super(message == null ? null : message.getMessage(), cause); }
    public MuleException(String message, Throwable cause) { super(message, cause); }
    public MuleException(Throwable cause) { super(cause); }
    /** The message with the messages of its causes. */
    public String getDetailedMessage() {
        StringBuilder detail = new StringBuilder(String.valueOf(getMessage()));
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) detail.append("; ").append(cause.getMessage());
        return detail.toString();
    }
}
