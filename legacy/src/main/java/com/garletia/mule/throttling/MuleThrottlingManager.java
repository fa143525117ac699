/*
 * Keeps the throttling policy lookups in one composite and answers each policy lookup by
 * delegating to it. When the first lookup is added and Compatibility reports enabled, it schedules
 * a ThrottlingPersistenceRunnable on a single-thread scheduler to push algorithm persistence data
 * at a fixed rate. stop shuts down that scheduler and also the one held by
 * PersistenceConfiguration. setMuleContext must run before initialise, which uses the context's
 * notification manager.
 */
package com.garletia.mule.throttling;

import com.garletia.mule.throttling.lookup.CompositeThrottlingPolicyLookup;
import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;
import com.garletia.mule.throttling.notification.api.ThrottlingExceededNotification;
import com.garletia.mule.throttling.notification.api.ThrottlingExceededNotificationListener;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.v2.api.PersistenceConfiguration;
import com.garletia.mule.throttling.v2.compatibility.Compatibility;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.MessageSource;
import org.mule.util.concurrent.NamedThreadFactory;

/**
 * Mule Throttling Manager
 */
public class MuleThrottlingManager implements ThrottlingManager, Initialisable, Stoppable, MuleContextAware {

    /**
     * Static, so one logger is shared by every instance of the manager.
     */
    protected static transient Log logger = LogFactory.getLog(MuleThrottlingManager.class);

    /**
     * Created eagerly, so lookups can be added and looked up before initialise. Every add, remove
     * and lookup goes through this one composite, and the persistence task reads it too.
     */
    private CompositeThrottlingPolicyLookup compositeThrottlingPolicyLookup = new CompositeThrottlingPolicyLookup();
    /**
     * Stays null until scheduler() first builds it.
     */
    private ScheduledExecutorService scheduler;
    private MuleContext muleContext;

    @Override
    public ThrottlingPolicy lookupPolicy(MessageSource messageSource, MuleEvent muleEvent) {
        // May return null; ThrottlingPhase treats a null policy as "let the message through
        // unthrottled".
        return compositeThrottlingPolicyLookup.lookupPolicy(messageSource, muleEvent);
    }

    public void setThrottlingPolicyLookup(ThrottlingPolicyLookup throttlingPolicyLookup) {
        // A null lookup fails here with a NullPointerException, before the composite is touched.
        logger.info("Setting new ThrottlingPolicyLookup " + throttlingPolicyLookup.getClass().getName());
        if (logger.isDebugEnabled()) {
            logger.debug("ThrottlingPolicyLookup class: " + throttlingPolicyLookup.getClass().getName());
        }
        addThrottlingPolicyLookup(throttlingPolicyLookup);
    }

    @Override
    public void initialise() throws InitialisationException {
        // Maps the listener interface to the notification class, so registered
        // ThrottlingExceededNotificationListener instances receive ThrottlingExceededNotification
        // events; muleContext must already be set or this throws.
        muleContext.getNotificationManager().addInterfaceToType(ThrottlingExceededNotificationListener.class, ThrottlingExceededNotification.class);
    }

    public void removeThrottlingPolicyLookup(ThrottlingPolicyLookup lookup) {
        // Removing lookups never stops the persistence schedule started by an earlier add.
        compositeThrottlingPolicyLookup.removeThrottlingPolicyLookup(lookup);
    }

    public void addThrottlingPolicyLookup(ThrottlingPolicyLookup lookup) {
        // The check runs before the add, so the schedule starts on the transition from no lookups
        // to one.
        if (!compositeThrottlingPolicyLookup.hasThrottlingPolicyLookup()) {
            // first lookup added
            initializePersistenceScheduler();
        }
        compositeThrottlingPolicyLookup.addThrottlingPolicyLookup(lookup);
    }

    /**
     * Package-private so ThrottlingPersistenceRunnable can read the lookups without widening the
     * public API.
     */
    CompositeThrottlingPolicyLookup getCompositeThrottlingPolicyLookup() {
        return compositeThrottlingPolicyLookup;
    }

    private void initializePersistenceScheduler() {
        if (Compatibility.isEnabled()) {
            // run update persistent data every T seconds
            int frequency = Integer.valueOf(System.getProperty("throttling.persistent_data_update_freq", "10"));
            // The period comes from the throttling.persistent_data_update_freq property, 10
            // seconds if unset; a non-numeric value throws NumberFormatException here. Initial
            // delay 0 means the first update runs at once.
            scheduler().scheduleAtFixedRate(new ThrottlingPersistenceRunnable(this), 0, frequency, TimeUnit.SECONDS);
        }
    }

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public void stop() {
        // ScheduledThreadPoolExecutor cancels periodic tasks on shutdown by default, so the
        // persistence task is not rerun. If no scheduler existed yet, scheduler() creates one just
        // to shut it down.
        scheduler().shutdown();
        PersistenceConfiguration.shutdownPersistenceScheduler();
    }

    /**
     * One thread, so persistence runs never overlap; the thread name comes from the
     * NamedThreadFactory prefix.
     */
    private ScheduledExecutorService scheduler() {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("agw-throttling-persistence"));
        }
        return scheduler;
    }
}
