// Stand-in for the runtime host's MessagingException.
package org.mule.runtime.core.privileged.exception;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.core.api.event.CoreEvent;
/** A failure while processing an event; it carries the event with its error. */
public class MessagingException extends MuleException {
  private final transient CoreEvent event;
  public MessagingException(CoreEvent event, Throwable cause) { super(cause); this.event = event; }
  public MessagingException(I18nMessage message, CoreEvent event, Throwable cause) { super(message, cause); this.event = event; }
  public CoreEvent getEvent() { return event; }
}
