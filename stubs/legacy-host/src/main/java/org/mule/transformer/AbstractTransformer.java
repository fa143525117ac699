// Stand-in for the older-generation host's org.mule.transformer.AbstractTransformer: a transformer of the payload;
// transform() hands the source to the subclass's doTransform, and as a processor the result becomes the payload.
package org.mule.transformer;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

public abstract class AbstractTransformer implements Transformer {
    protected String name = getClass().getSimpleName();

    public void initialise() throws InitialisationException { }

    public Object transform(Object src) throws TransformerException {
        return doTransform(src, "UTF-8");
    }

    public Object transform(MuleMessage message) throws TransformerException {
        return transform(message.getPayload());
    }

    public MuleEvent process(MuleEvent event) throws MuleException {
        event.getMessage().setPayload(transform(event.getMessage()));
        return event;
    }

    protected abstract Object doTransform(Object src, String encoding) throws TransformerException;

    private final java.util.List<org.mule.api.transformer.DataType<?>> sourceTypes = new java.util.ArrayList<>();
    private Class<?> returnClass = Object.class;
    protected void registerSourceType(org.mule.api.transformer.DataType<?> type) { sourceTypes.add(type); }
    public java.util.List<org.mule.api.transformer.DataType<?>> getSourceDataTypes() { return sourceTypes; }
    public void setReturnClass(Class<?> returnClass) { this.returnClass = returnClass; }
    public Class<?> getReturnClass() { return returnClass; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
