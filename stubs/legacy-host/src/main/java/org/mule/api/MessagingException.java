// Stand-in for the older-generation host's org.mule.api.MessagingException: called members only.
package org.mule.api;

import org.mule.config.i18n.Message;

public class MessagingException extends MuleException {
    private final transient MuleEvent event;
    public MessagingException(Message message, MuleEvent event) { super(message); this.event = event; }
    public MessagingException(Message message, MuleEvent event, Throwable cause) { super(message, cause); this.event = event; }
    public MessagingException(MuleEvent event, Throwable cause) { super(cause); this.event = event; }
    public MuleEvent getEvent() { return event; }
}
