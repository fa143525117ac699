/*
 * Exposes a pointcut whose every query (flow selection, event matching, identifiers and visitor
 * walks) is delegated to one composite criterion, which must be set through setCompositeCriteria
 * before any of these calls.
 */
package com.garletia.module.policies.pointcut;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

public class DefaultPointcut implements Pointcut
{

    private CompositeCriteria compositeCriteria;

    @Override
    public Set<Flow> getFlows(MuleContext muleContext)
    {
        return compositeCriteria.getFlows(muleContext);
    }

    @Override
    public Flow getFlowWithSource(MuleContext muleContext)
    {
        // The composite picks, among its ResourceCriteriaAware children's flows, one that has a
        // message source, or null.
        return compositeCriteria.getFlowWithSource(muleContext);
    }

    public void setCompositeCriteria(CompositeCriteria compositeCriteria)
    {
        this.compositeCriteria = compositeCriteria;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof DefaultPointcut))
        {
            return false;
        }

        DefaultPointcut pointcut = (DefaultPointcut) o;

        // Equality and hash code depend only on the composite, so two pointcuts built from equal
        // criteria lists are equal.
        if (compositeCriteria != null ? !compositeCriteria.equals(pointcut.compositeCriteria) : pointcut.compositeCriteria != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return compositeCriteria != null ? compositeCriteria.hashCode() : 0;
    }

    public boolean matches(MuleEvent event)
    {
        return compositeCriteria.matches(event);
    }

    public String getActiveIdentifier(MuleEvent event)
    {
        return compositeCriteria.getActiveIdentifier(event);
    }

    public String getPassiveIdentifier()
    {
        return compositeCriteria.getPassiveIdentifier();
    }

    public void applyCriteriaVisitor(CriteriaVisitor visitor)
    {
        // Hands the visitor to the composite, which visits itself and then each child.
        compositeCriteria.accept(visitor);
    }
}
