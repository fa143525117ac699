/*
 * Combines any number of ThrottlingPolicyLookup instances into one. lookupPolicy asks each
 * registered lookup in insertion order and merges the non-null answers into a
 * CompositeThrottlingPolicy. A read-write lock guards the list, so lookups can run concurrently
 * while add and remove take exclusive access.
 */
package com.garletia.mule.throttling.lookup;

import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;
import com.garletia.mule.throttling.policy.CompositeThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleEvent;
import org.mule.api.source.MessageSource;

/**
 * Composite implementation of {@link ThrottlingPolicyLookup}
 *
 */
public class CompositeThrottlingPolicyLookup implements ThrottlingPolicyLookup
{

    protected transient Log logger = LogFactory.getLog(getClass());

    /**
     * Insertion order is kept, and addThrottlingPolicyLookup refuses duplicates as judged by
     * equals.
     */
    private List<ThrottlingPolicyLookup> lookups = new ArrayList<ThrottlingPolicyLookup>();

    private ReadWriteLock lookupsLock = new ReentrantReadWriteLock();

    /**
     * This method will check all the internal lookups with the event provided and will return the compound policy that will apply
     * to this event for throttling
     *
     * @param messageSource the source of the event
     * @param muleEvent the event that we are processing
     * @return the throttling policy that will apply to this event, or null if none applies.
     */
    @Override
    public ThrottlingPolicy lookupPolicy(MessageSource messageSource, MuleEvent muleEvent)
    {
        CompositeThrottlingPolicy compoundPolicy = null;

        Lock lock = lookupsLock.readLock();
        lock.lock();
        try
        {
            for (ThrottlingPolicyLookup throttlingPolicyLookup : lookups)
            {
                // A lookup that throws is logged and skipped, so one failing lookup does not stop
                // the others from contributing.
                try
                {
                    ThrottlingPolicy policy = throttlingPolicyLookup.lookupPolicy(messageSource, muleEvent);
                    if (policy == null)
                    {
                        continue;
                    }
                    // The first non-null policy seeds the composite, and later ones are appended
                    // in lookup order.
                    if (compoundPolicy == null)
                    {
                        compoundPolicy = new CompositeThrottlingPolicy(policy);
                    }
                    else
                    {
                        compoundPolicy.add(policy);
                    }
                }
                catch (Exception e)
                {
                    logger.warn("Failed looking for throttling policy " + e.getMessage());
                    // The warning carries only the exception's message; the full exception is
                    // logged only when debug is enabled.
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(e);
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        // A single match is unwrapped. If the lookups return null, P and an exception, the
        // composite holds only P, and P itself is returned. With no matches the result is null,
        // and with two or more the composite is returned.
        if ((compoundPolicy != null) && (compoundPolicy.getPolicies().size() == 1))
        {
            return (ThrottlingPolicy) compoundPolicy.getPolicies().get(0);
        }

        return compoundPolicy;
    }

    public void addThrottlingPolicyLookup(ThrottlingPolicyLookup lookup)
    {
        Lock lock = lookupsLock.writeLock();
        lock.lock();
        try
        {
            if (!lookups.contains(lookup))
            {
                lookups.add(lookup);
            }
            else
            {
                // Adding a lookup that is already present leaves the list unchanged and only logs
                // at info level.
                logger.info("Lookup " + lookup + " is already added");
            }

        }
        finally
        {
            lock.unlock();
        }
    }

    public void removeThrottlingPolicyLookup(ThrottlingPolicyLookup lookup)
    {
        Lock lock = lookupsLock.writeLock();
        lock.lock();
        try
        {
            // Removing a lookup that is not in the list has no effect.
            lookups.remove(lookup);
        }
        finally
        {
            lock.unlock();
        }
    }

    public boolean hasThrottlingPolicyLookup()
    {
        return lookups != null && !lookups.isEmpty();
    }

    public List<ThrottlingPolicyLookup> getLookups()
    {
        return lookups;
    }
}
