// Stand-in for the older-generation host's org.mule.transformer.AbstractMessageTransformer: called members only.
package org.mule.transformer;

import org.mule.DefaultMuleEvent;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

/** A transformer that sees the whole message; as a processor its result becomes the event's message or payload. */
public abstract class AbstractMessageTransformer implements Transformer, MuleContextAware {
    protected MuleContext muleContext;
    public void setMuleContext(MuleContext context) { this.muleContext = context; }
    public void initialise() throws InitialisationException { }
    public abstract Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException;
    public Object transform(MuleMessage message) throws TransformerException { return transformMessage(message, null); }
    public Object transform(Object src, String encoding) throws TransformerException {
        return transformMessage(src instanceof MuleMessage ? (MuleMessage) src : new org.mule.DefaultMuleMessage(src, muleContext), encoding);
    }
    public MuleEvent process(MuleEvent event) throws MuleException {
        Object result = transform(event.getMessage());
        if (result instanceof MuleMessage) {
            return result == event.getMessage() ? event : new DefaultMuleEvent((MuleMessage) result, event);
        }
        event.getMessage().setPayload(result);
        return event;
    }
}
