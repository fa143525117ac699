// Stand-in for the older-generation host's org.mule.exception.CatchMessagingExceptionStrategy: called members only.
package org.mule.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.exception.MessagingExceptionHandler;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * A flow's catch strategy: the failed event goes through beforeRouting and is handed back as the flow's
 * result, the exception being consumed.
 */
public class CatchMessagingExceptionStrategy implements MessagingExceptionHandler, Initialisable, MuleContextAware {
    protected transient Log logger = LogFactory.getLog(getClass());
    protected MuleContext muleContext;
    public void setMuleContext(MuleContext context) { this.muleContext = context; }
    public final void initialise() throws InitialisationException { doInitialise(muleContext); }
    protected void doInitialise(MuleContext muleContext) throws InitialisationException { }
    protected MuleEvent beforeRouting(Exception exception, MuleEvent event) { return event; }
    /**
     * No processors are routed here: the event only goes through beforeRouting, unlike the host's
     * strategy.
     */
    public MuleEvent handleException(Exception exception, MuleEvent event) {
        MuleEvent result = beforeRouting(exception, event);
        if (result.getMessage() != null) result.getMessage().setExceptionPayload(null);
        return result;
    }
}
