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
    private final java.util.List<org.mule.api.transformer.DataType<?>> sourceTypes = new java.util.ArrayList<>();
    private org.mule.api.transformer.DataType<?> returnDataType;
    public void initialise() throws InitialisationException { }
    protected void registerSourceType(org.mule.api.transformer.DataType<?> type) { sourceTypes.add(type); }
    public java.util.List<org.mule.api.transformer.DataType<?>> getSourceDataTypes() { return sourceTypes; }
    public void setReturnDataType(org.mule.api.transformer.DataType<?> type) { this.returnDataType = type; }
    public org.mule.api.transformer.DataType<?> getReturnDataType() { return returnDataType; }
    public abstract Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException;
    /** Transforms in the encoding of the event being processed (the application's default without one). */
    public Object transform(MuleMessage message) throws TransformerException {
        org.mule.api.MuleEvent event = org.mule.RequestContext.getEvent();
        return transformMessage(message, event != null ? event.getEncoding() : System.getProperty("mule.encoding", "UTF-8"));
    }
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
