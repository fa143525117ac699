/*
 * Base for lookups that register themselves with the MuleThrottlingManager. initialise sets this
 * instance as the manager's lookup and then runs the doInitialize hook. dispose runs doDispose and
 * then clears the manager's lookup. Both are final, so subclasses customise only through the hooks
 * and must implement lookupPolicy.
 */
package com.garletia.mule.throttling.lookup.api;

import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.source.MessageSource;

/**
 * Abstract definition for {@link com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup}.
 * Implementation of this class dynamically change the throttling policy at runtime depending on the message
 *
 */
public abstract class AbstractThrottlingPolicyLookup implements ThrottlingPolicyLookup, Initialisable, MuleContextAware, Disposable
{

    private MuleContext muleContext;

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    protected MuleContext getMuleContext()
    {
        return muleContext;
    }

    @Override
    public final void initialise() throws InitialisationException
    {
        // Requires setMuleContext to have been called, since the manager is read from the registry
        // under _muleThrottlingManager.
        MuleThrottlingManager throttlingManager = (MuleThrottlingManager) muleContext.getRegistry().get("_muleThrottlingManager");
        throttlingManager.setThrottlingPolicyLookup(this);
        doInitialize();
    }

    protected void doInitialize()
    {

    }

    @Override
    public final void dispose()
    {
        // The subclass hook runs while this lookup is still set on the manager. The manager's
        // lookup is then set to null, whichever lookup it holds by that time.
        doDispose();

        MuleThrottlingManager throttlingManagerFactory = (MuleThrottlingManager) muleContext.getRegistry().get("_muleThrottlingManager");
        throttlingManagerFactory.setThrottlingPolicyLookup(null);
    }

    protected void doDispose()
    {

    }

    @Override
    public abstract ThrottlingPolicy lookupPolicy(MessageSource messageSource, MuleEvent muleEvent);

}
