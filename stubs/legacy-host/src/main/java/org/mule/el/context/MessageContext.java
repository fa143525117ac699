// Stand-in for the older-generation host's org.mule.el.context.MessageContext: called members only.
package org.mule.el.context;

import org.mule.api.MuleMessage;

/** The "message" variable of an expression: a view of the current message. */
public class MessageContext {
    private final MuleMessage message;
    public MessageContext(MuleMessage message) { this.message = message; }
    public Object getPayload() { return message.getPayload(); }
}
