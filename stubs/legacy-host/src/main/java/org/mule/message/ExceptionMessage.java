// Stand-in for the older-generation host's org.mule.message.ExceptionMessage: a failed message with its exception.
package org.mule.message;

public class ExceptionMessage {
    private final Object payload;
    private final Throwable exception;

    public ExceptionMessage(Object payload, Throwable exception) {
        this.payload = payload;
        this.exception = exception;
    }

    public Object getPayload() { return payload; }
    public Throwable getException() { return exception; }
}
