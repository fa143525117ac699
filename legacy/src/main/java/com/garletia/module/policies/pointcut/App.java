package com.garletia.module.policies.pointcut;

import java.util.HashSet;
import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

/**
 * Selects every flow of the applications whose name matches the regular expression.
 */
public class App extends AbstractRegexCriteria
{
    @Override
    public Set<Flow> getFlows(MuleContext muleContext)
    {
        // The check is on the application's configuration id, not on flow names, so either every
        // registered flow is returned or none.
        if (matches(muleContext.getConfiguration().getId()))
        {
            // Each call returns a new set, so callers may change it.
            return new HashSet<Flow>(muleContext.getRegistry().lookupObjects(Flow.class));
        }
        return new HashSet<Flow>();
    }

    @Override
    public boolean matches(MuleEvent event)
    {
        return matches(event.getMuleContext().getConfiguration().getId());
    }

    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        return event.getMuleContext().getConfiguration().getId();
    }
}
