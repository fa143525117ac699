// Stand-in for the older-generation host's org.mule.api.transport.ReplyToHandler: called members only.
package org.mule.api.transport;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;

public interface ReplyToHandler {
    void processReplyTo(MuleEvent event, MuleMessage returnMessage, Object replyTo) throws MuleException;
    void processExceptionReplyTo(MessagingException exception, Object replyTo);
}
