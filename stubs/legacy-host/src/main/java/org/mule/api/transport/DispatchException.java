// Stand-in for the older-generation host's org.mule.api.transport.DispatchException: called members only.
package org.mule.api.transport;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.config.i18n.Message;

public class DispatchException extends MessagingException {
    public DispatchException(Message message, MuleEvent event, ImmutableEndpoint endpoint) { super(message, event); }

    public DispatchException(Message message, MuleEvent event, ImmutableEndpoint endpoint, Throwable cause) { super(message, event, cause); }
}
