// Stand-in for the runtime host's EventProcessingException: a failure of a processor on an event.
package org.mule.runtime.core.privileged.exception;

import org.mule.runtime.core.api.event.CoreEvent;

public class EventProcessingException extends MessagingException {

  public EventProcessingException(CoreEvent event, Throwable cause) {
    super(event, cause);
  }
}
