// Stand-in for the older-generation host's org.mule.api.exception.MessagingExceptionHandler: called members only.
package org.mule.api.exception;

import org.mule.api.MuleEvent;

public interface MessagingExceptionHandler {
    MuleEvent handleException(Exception exception, MuleEvent event);
}
