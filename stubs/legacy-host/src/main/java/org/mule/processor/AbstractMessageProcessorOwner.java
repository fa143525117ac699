// Stand-in for the older-generation host's org.mule.processor.AbstractMessageProcessorOwner: called members only.
package org.mule.processor;

import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;

/** Owner of processors: hands them the context and initialises them with itself. */
public abstract class AbstractMessageProcessorOwner implements Initialisable, MuleContextAware {
    protected MuleContext muleContext;

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
        for (MessageProcessor mp : getOwnedMessageProcessors()) if (mp instanceof MuleContextAware) ((MuleContextAware) mp).setMuleContext(context);
    }

    public void initialise() throws InitialisationException {
        for (MessageProcessor mp : getOwnedMessageProcessors()) if (mp instanceof Initialisable) ((Initialisable) mp).initialise();
    }

    protected abstract List<MessageProcessor> getOwnedMessageProcessors();
}
