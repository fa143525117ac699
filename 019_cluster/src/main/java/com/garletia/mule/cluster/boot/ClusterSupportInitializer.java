package com.garletia.mule.cluster.boot;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * A bean that is used as an initializer to bootstrap cluster support by registering a cluster support agent.
 *
 */
public class ClusterSupportInitializer implements MuleContextAware, Initialisable
{
    //the context that this initializer is running in
    protected MuleContext muleContext;

    /**
     * Registers a cluster support agent with the context's registry.
     */
    public void initialise() throws InitialisationException
    {
        ClusterSupportAgent agent = new ClusterSupportAgent();
        // The agent gets the context before registration, so setMuleContext must already have run;
        // with a null context, line 28 throws NullPointerException, which is not caught as an
        // InitialisationException.
        agent.setMuleContext(this.muleContext);
        try
        {
            this.muleContext.getRegistry().registerAgent(agent);
        }
        catch(MuleException e)
        {
            // Registry failures are rethrown as the lifecycle's checked exception, with this
            // initializer as the failing object.
            throw new InitialisationException(e, this);
        }
    }

    /** {@inheritDoc} */
    public void setMuleContext(final MuleContext context)
    {
        this.muleContext = context;
    }


}
