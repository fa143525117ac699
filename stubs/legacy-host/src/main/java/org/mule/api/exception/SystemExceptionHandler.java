// Stand-in for the older-generation host's org.mule.api.exception.SystemExceptionHandler: called members only.
package org.mule.api.exception;

public interface SystemExceptionHandler {
    void handleException(Exception exception);
}
