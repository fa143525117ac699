// Stand-in for the older-generation host's org.mule.message.DefaultExceptionPayload: called members only.
package org.mule.message;

import org.mule.api.ExceptionPayload;

public class DefaultExceptionPayload implements ExceptionPayload {
    private final Throwable exception;
    public DefaultExceptionPayload(Throwable exception) { this.exception = exception; }
    public Throwable getException() { return exception; }
}
