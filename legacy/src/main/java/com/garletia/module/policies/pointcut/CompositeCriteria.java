/*
 * Combines a list of child criteria with AND semantics: an event matches only if every child
 * matches, and the selected flows are the intersection of the children's flow sets. setCriteria
 * records whether any child is a Resource, and getFlows pushes that flag into each
 * ResourceCriteriaAware child before asking it for flows, so those children widen their sets to
 * match. Identifiers are the children's identifiers joined in list order, and visitors walk the
 * tree parent first.
 */
package com.garletia.module.policies.pointcut;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

public class CompositeCriteria implements Criteria
{

    private List<Criteria> criteria;
    /**
     * Derived in setCriteria; true when at least one child is a Resource.
     */
    private boolean existingResourceCriteria;

    @Override
    public Set<Flow> getFlows(MuleContext muleContext)
    {
        Set<Flow> flows = null;
        for (Criteria pointcutCriteria : criteria)
        {
            if (pointcutCriteria instanceof ResourceCriteriaAware)
            {
                ((ResourceCriteriaAware) pointcutCriteria).setExistingResourceCriteria(existingResourceCriteria);
            }
            // The first child's set seeds the result; an empty list leaves it null.
            if (flows == null)
            {
                flows = pointcutCriteria.getFlows(muleContext);
            }
            else
            {
                // Guava returns a view of the intersection, not a copy, layered over the previous
                // set.
                flows = Sets.intersection(flows, pointcutCriteria.getFlows(muleContext));
            }
        }
        return flows;
    }

    public Flow getFlowWithSource(MuleContext muleContext)
    {
        Set<Flow> flows = new HashSet<Flow>();
        // Only ResourceCriteriaAware children contribute, and the flag each carries is whatever
        // getFlows last pushed into it, or its default if getFlows never ran.
        for (Criteria pointcutCriteria : criteria)
        {
            if (pointcutCriteria instanceof ResourceCriteriaAware)
            {
                flows = Sets.union(flows, pointcutCriteria.getFlows(muleContext));
            }
        }

        // HashSet order is unspecified, so with several flows that have a message source any of
        // them may be returned; null when none has one.
        for (Flow flow : flows)
        {
            if (flow.getMessageSource() != null)
            {
                return flow;
            }
        }

        return null;
    }

    public void setCriteria(List<Criteria> criteria)
    {
        this.criteria = criteria;
        this.existingResourceCriteria = CollectionUtils.exists(criteria, new Predicate()
        {
            @Override
            public boolean evaluate(Object o)
            {
                return (Criteria) o instanceof Resource;
            }
        });
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CompositeCriteria))
        {
            return false;
        }

        CompositeCriteria that = (CompositeCriteria) o;

        if (criteria != null ? !criteria.equals(that.criteria) : that.criteria != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return criteria != null ? criteria.hashCode() : 0;
    }

    @Override
    public boolean matches(MuleEvent event)
    {
        // An empty list matches every event.
        for (Criteria pointcutCriteria : criteria)
        {
            if (!pointcutCriteria.matches(event))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        StringBuilder builder = new StringBuilder();

        for (Criteria pointcutCriteria : criteria)
        {
            builder.append(pointcutCriteria.getActiveIdentifier(event));
            // Each part is followed by "+", including the last: children giving "orders/v1" and
            // "/users:GET" yield "orders/v1+/users:GET+".
            builder.append("+");
        }

        return builder.toString();
    }

    @Override
    public String getPassiveIdentifier()
    {
        StringBuilder builder = new StringBuilder();

        for (Criteria pointcutCriteria : criteria)
        {
            builder.append(pointcutCriteria.getPassiveIdentifier());
            builder.append("+");
        }

        return builder.toString();
    }

    @Override
    public void accept(CriteriaVisitor visitor)
    {
        visitor.visit(this);
        for (Criteria criterion : criteria)
        {
            criterion.accept(visitor);
        }
    }

}
