/*
 * A message-processing phase that runs after validation and before flow processing. It asks the
 * ThrottlingManager for a policy, passing a proxy event that fetches the real event only when
 * first used. The policy decides whether to discard, delay or process the message. Synchronous
 * contexts decide on the receiver thread and sleep between retries. Asynchronous contexts hand the
 * decision to a task pool, and run delays as scheduled retries counted per context in delaysMaps.
 * start creates the pools and releases a latch that runPhase waits on; stop shuts the pools and
 * rearms the latch.
 */
package com.garletia.mule.throttling;

import com.garletia.mule.throttling.policy.AnalyticsNotifier;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatisticsNotSupportedException;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.ThreadSafeAccess;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.MessageSource;
import org.mule.config.MutableThreadingProfile;
import org.mule.config.i18n.CoreMessages;
import org.mule.execution.FlowProcessingPhase;
import org.mule.execution.MessageProcessContext;
import org.mule.execution.MessageProcessPhase;
import org.mule.execution.MessageProcessTemplate;
import org.mule.execution.PhaseResultNotifier;
import org.mule.execution.ThrottlingPhaseTemplate;
import org.mule.execution.ValidationPhase;
import org.mule.util.concurrent.Latch;
import org.mule.util.concurrent.ThreadNameHelper;

/**
 * Mule Throttling Phase {@link MessageProcessPhase} implementation
 */
public class ThrottlingPhase implements MuleContextAware, MessageProcessPhase<ThrottlingPhaseTemplate>, Comparable<MessageProcessPhase>, Startable, Stoppable {

    /**
     * Per-instance logger named after the runtime class.
     */
    protected transient Log logger = LogFactory.getLog(getClass());
    /**
     * Delay counters per message context, read and written from scheduled threads; a concurrent map
     * keeps them safe for concurrent delayed messages.
     */
    private Map<MessageProcessContext, Integer> delaysMaps = new ConcurrentHashMap<MessageProcessContext, Integer>();
    private MuleContext muleContext;
    /**
     * Stays null until start reads it from the registry; runPhase waits on the latch while it is
     * null.
     */
    private ThrottlingManager throttlingManager;
    /**
     * Runs asynchronous throttling decisions; built in start and set to null in stop.
     */
    protected ExecutorService throttlingTaskExecutorPool;
    /**
     * Runs the scheduled delay retries; built in start and set to null in stop.
     */
    protected ScheduledExecutorService throttlerDelayedTasks;
    /**
     * Released by start and replaced by stop, so a later runPhase waits for the next start.
     */
    private Latch throttlingPhaseStarted = new Latch();

    @Override
    public boolean supportsTemplate(MessageProcessTemplate messageProcessTemplate) {
        // Only ThrottlingPhaseTemplate messages pass through this phase; other templates skip it.
        return messageProcessTemplate instanceof ThrottlingPhaseTemplate;
    }

    @Override
    public void runPhase(final ThrottlingPhaseTemplate throttlingPhaseTemplate, final MessageProcessContext messageProcessContext, final PhaseResultNotifier phaseResultNotifier) {
        MessageSource messageSource = messageProcessContext.getMessageSource();
        // The template's event is not fetched until a method is called on this proxy. A message
        // with no policy, or whose policy never touches the event, never creates it.
        final MuleEvent lazyCreationMuleEvent = createLazyCreationMuleEvent(throttlingPhaseTemplate);

        try {
            // Waits up to 10 seconds only while the manager is unset. A timeout throws, and the
            // outer catch reports it through phaseFailure.
            if (throttlingManager == null && !throttlingPhaseStarted.await(10, TimeUnit.SECONDS)) {
                throw new MuleRuntimeException(CoreMessages.createStaticMessage("ThrottlingManager not started yet"));
            }

            // A null policy skips throttling entirely.
            final ThrottlingPolicy throttlingPolicy = throttlingManager.lookupPolicy(messageSource, lazyCreationMuleEvent);

            if (throttlingPolicy != null) {

                // Holds the whole decision, so the same code runs on the receiver thread or on a
                // pool thread.
                Runnable phaseAsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On the pool thread, the call goes through the proxy, which first
                            // creates the event if needed, then resets the event's access control
                            // so this thread may use it.
                            if (messageProcessContext.supportsAsynchronousProcessing()) {
                                ((ThreadSafeAccess) lazyCreationMuleEvent).resetAccessControl();
                            }
                            // Outcomes are tested in order: discard first, then delay, otherwise
                            // process.
                            ThrottlingResponse throttlingResponse = throttlingPolicy.throttle(lazyCreationMuleEvent);
                            if (throttlingResponse.discard()) {
                                // PHASE - Discard message on throttling limit exceeded
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Throttling policy exceeded and return discard message");
                                }

                                // set statistics for this throttling policy in the template
                                setThrottlingPolicyStatisticsInTemplate(throttlingPolicy, throttlingPhaseTemplate);

                                // discard the message letting sender know about the throttling limit reached
                                throttlingPhaseTemplate.discardMessageOnThrottlingExceeded();
                                // Marks the message as handled here, so later phases such as flow
                                // processing do not run it.
                                phaseResultNotifier.phaseConsumedMessage();
                            } else if (throttlingResponse.delay()) {
                                // PHASE - Process if delay condition successful or discard message if delay condition unsuccessful.
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Throttling policy exceeded and return delay message. Delays: " + throttlingResponse.getDelayAttempts() + " time between delays: " + throttlingResponse.getDelayTimeInMillis());
                                }
                                // Only the synchronous path blocks its thread; the asynchronous
                                // one schedules retries instead.
                                if (!messageProcessContext.supportsAsynchronousProcessing()) {
                                    // PHASE - Delay thread execution and discard request if exceeded maximum number of delays
                                    // synchronous execution blocks the current thread between attempts
                                    for (int i = 0; i < throttlingResponse.getDelayAttempts(); i++) {
                                        // Blocks the receiver thread. With 3 attempts of 500 ms,
                                        // the sender may wait up to 1500 ms before the discard. An
                                        // interrupt lands in the catch below as a phase failure.
                                        Thread.sleep(throttlingResponse.getDelayTimeInMillis());
                                        // if now can process, continue the phases
                                        if (throttlingPolicy.throttle(lazyCreationMuleEvent).process()) {
                                            // The first recheck that returns process ends the loop
                                            // and lets the message continue.
                                            setThrottlingPolicyStatisticsInTemplate(throttlingPolicy, throttlingPhaseTemplate);
                                            phaseResultNotifier.phaseSuccessfully();
                                            return;
                                        }
                                    }
                                    // otherwise the message cannot be processed
                                    setThrottlingPolicyStatisticsInTemplate(throttlingPolicy, throttlingPhaseTemplate);
                                    // Reached once every attempt is used; with zero or negative
                                    // attempts the loop never runs and the message is discarded at
                                    // once.
                                    throttlingPhaseTemplate.discardMessageOnThrottlingExceeded();
                                    phaseResultNotifier.phaseConsumedMessage();
                                    return;
                                } else {
                                    // PHASE - Delay execution through scheduled tasks and discard request if exceeded maximum number of delays
                                    delayWorkExecution(throttlingPhaseTemplate, messageProcessContext, phaseResultNotifier, throttlingPolicy, throttlingResponse.getDelayAttempts(), throttlingResponse.getDelayTimeInMillis(), lazyCreationMuleEvent);
                                }
                            } else {
                                // PHASE - Process if policy condition successful
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Throttling policy not exceeded. Processing message");
                                }
                                // set statistics for this throttling policy in the template
                                setThrottlingPolicyStatisticsInTemplate(throttlingPolicy, throttlingPhaseTemplate);

                                // Lets the message continue to the next phase.
                                phaseResultNotifier.phaseSuccessfully();
                            }
                        } catch (Exception e) {
                            // Catches failures inside the runnable; on the pool path the outer
                            // catch cannot see them, since they happen on another thread.
                            logger.warn("Failure processing throttling phase " + e.getMessage());
                            if (logger.isDebugEnabled()) {
                                logger.debug(e);
                            }
                            phaseResultNotifier.phaseFailure(e);
                        }
                    }
                };

                // for asynchronous processing, delegate the phaseRunnable in an executor service
                if (messageProcessContext.supportsAsynchronousProcessing()) {
                    // Returns at once; the notifier is called later from the pool thread, and a
                    // rejected hand-off lands in the outer catch.
                    throttlingTaskExecutorPool.execute(phaseAsRunnable);
                } else {
                    // for synchronous processing use receiver thread
                    phaseAsRunnable.run();
                }
            } else {
                // Builds the endpoint details only when debug is on.
                if (logger.isDebugEnabled()) {
                    logger.debug("No throttling policy found for endpoint class: " + messageSource.getClass().getName());
                    if (messageSource instanceof InboundEndpoint) {
                        logger.debug("MessageSource is receiver with endpoint uri: " + ((InboundEndpoint) messageSource).getEndpointURI());
                    }
                }

                // No policy means the message passes unthrottled.
                phaseResultNotifier.phaseSuccessfully();
            }
        } catch (Exception e) {
            // Covers the latch wait, the policy lookup and, on the synchronous path, anything not
            // caught inside the runnable.
            logger.warn("Failure processing throttling phase " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e);
            }
            phaseResultNotifier.phaseFailure(e);
        }
    }

    /**
     * Copies remaining requests, the maximum allowed and the renewal time into the template. A
     * policy without statistics throws here, and the template is left without them while the
     * outcome still goes ahead.
     */
    private void setThrottlingPolicyStatisticsInTemplate(ThrottlingPolicy throttlingPolicy, ThrottlingPhaseTemplate throttlingPhaseTemplate) {
        try {
            throttlingPhaseTemplate.setThrottlingPolicyStatistics(throttlingPolicy.getStatistics().getRemainingPeriodRequests(), throttlingPolicy.getStatistics().getMaximumRequestAllowed(), throttlingPolicy.getStatistics().getRenewalTimeInMillis());
        } catch (ThrottlingPolicyStatisticsNotSupportedException e) {
            logger.debug("Throttling policy does not supports statistics " + e.getMessage());
        }
    }

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    /**
     * Each call is one step of a retry chain kept in delaysMaps under the message context. With
     * delayAttempts 2: call 1 finds no entry, stores 1 and schedules. Calls 2 and 3 recheck the
     * policy and, if still throttled, store 2 then 3 and reschedule. Call 4 finds 3 > 2 and
     * discards, so there are three waits and two rechecks. A process answer at any recheck clears
     * the entry and succeeds.
     */
    private void delayWorkExecution(final ThrottlingPhaseTemplate throttlingPhaseTemplate, final MessageProcessContext messageProcessContext, final PhaseResultNotifier phaseResultNotifier, final ThrottlingPolicy throttlingPolicy, final int delayAttempts, final long delayTimeInMillis, final MuleEvent muleEvent) {
        try {
            // Re-enters this method on a scheduled thread with the same arguments after each
            // delay.
            Runnable delayRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each retry may run on a different scheduled thread, so the event's access
                    // control is reset before it is used.
                    if (messageProcessContext.supportsAsynchronousProcessing()) {
                        ((ThreadSafeAccess) muleEvent).resetAccessControl();
                    }
                    delayWorkExecution(throttlingPhaseTemplate, messageProcessContext, phaseResultNotifier, throttlingPolicy, delayAttempts, delayTimeInMillis, muleEvent);
                }
            };

            // Process if delay condition successful or discard message if delay condition unsuccessful.
            Integer delayed = delaysMaps.get(messageProcessContext);
            // Counters are only logged here; the branches below decide.
            if (logger.isDebugEnabled()) {
                logger.debug("Delaying message execution because of throttling policy");
                logger.debug("Current delays: " + delayed);
                logger.debug("Delay attempts: " + delayAttempts);
            }
            // The first call never rechecks the policy; it only records the count and waits.
            if (delayed == null) {
                delaysMaps.put(messageProcessContext, 1);
                // Returns without calling the notifier; the scheduled retries will report the
                // outcome.
                throttlerDelayedTasks.schedule(delayRunnable, delayTimeInMillis, TimeUnit.MILLISECONDS);
                // do not perform the request to next
                return;
            } else if (delayed > delayAttempts) {
                // Reached when the stored count has passed delayAttempts, with no further recheck.
                if (logger.isDebugEnabled()) {
                    logger.debug("Discarding message after unsuccessful throttling policy delay");
                }
                // Removing the entry before notifying means a reuse of the same context starts a
                // fresh count.
                delaysMaps.remove(messageProcessContext);
                setThrottlingPolicyStatisticsInTemplate(throttlingPolicy, throttlingPhaseTemplate);
                throttlingPhaseTemplate.discardMessageOnThrottlingExceeded();
                phaseResultNotifier.phaseConsumedMessage();

                // Only discards after asynchronous delays send this extra notification; the other
                // discard paths in this class do not.
                if (throttlingPolicy instanceof AnalyticsNotifier) {
                    ((AnalyticsNotifier) throttlingPolicy).notifyMessageDiscarded(muleEvent);
                }

                // do not perform the request to next
                return;
            } else {
                // Still throttled: the count goes up and another delay is scheduled.
                if (!throttlingPolicy.throttle(muleEvent).process()) {
                    delaysMaps.put(messageProcessContext, delayed + 1);
                    throttlerDelayedTasks.schedule(delayRunnable, delayTimeInMillis, TimeUnit.MILLISECONDS);
                    // do not perform the request to next
                    return;
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Processing message after successful throttling policy delay");
            }
            // Reached only after a recheck returned process; the entry is cleared so the context
            // does not stay in the map.
            delaysMaps.remove(messageProcessContext);

            setThrottlingPolicyStatisticsInTemplate(throttlingPolicy, throttlingPhaseTemplate);

            phaseResultNotifier.phaseSuccessfully();
        } catch (Exception e) {
            // A failed recheck or a rejected schedule ends the chain as a phase failure.
            logger.warn("Failure during delay of request in throttling policy phase " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e);
                logger.debug("Executing message processing");
            }
            phaseResultNotifier.phaseFailure(e);
        }
    }

    /**
     * Builds a proxy for MuleEvent and ThreadSafeAccess that forwards every call to the template's
     * event, fetched on the first call and reused afterwards.
     */
    private MuleEvent createLazyCreationMuleEvent(final ThrottlingPhaseTemplate throttlingPhaseTemplate) {
        InvocationHandler muleEventInvocationHandler = new InvocationHandler() {

            // Cached after the first forwarded call, so getMuleEvent runs at most once per proxy
            // on a single thread.
            private MuleEvent event = null;

            @Override
            public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
                if (event == null) {
                    event = throttlingPhaseTemplate.getMuleEvent();
                    // Lets the thread that made the first call access the new event.
                    ThrottlingPhase.this.resetAccessControl(event);
                }
                // An exception from the real event comes back wrapped by Method.invoke in an
                // InvocationTargetException, not thrown as itself.
                return method.invoke(event, objects);
            }
        };
        // Only the two listed interfaces are implemented, so casting the proxy to DefaultMuleEvent
        // would fail.
        return (MuleEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MuleEvent.class, ThreadSafeAccess.class}, muleEventInvocationHandler);
    }

    /**
     * Smaller values will be executed first
     * Execution order is: {@link org.mule.execution.ValidationPhase}, {@link com.garletia.mule.throttling.ThrottlingPhase} & {@link org.mule.execution.FlowProcessingPhase}
     */
    @Override
    public int compareTo(MessageProcessPhase messageProcessPhase) {
        // Phases other than validation and flow processing compare as equal, so their order next
        // to this phase comes from the sort and their own compareTo.
        if (messageProcessPhase instanceof ValidationPhase) {
            // put after valid phase
            return 1;
        } else if (messageProcessPhase instanceof FlowProcessingPhase) {
            // put before flow processing phase
            return -1;
        } else {
            // as is
            return 0;
        }
    }

    @Override
    public void start() throws MuleException {
        // Looked up by key; if nothing is registered the field stays null after the latch is
        // released.
        throttlingManager = (ThrottlingManager) muleContext.getRegistry().get(ThrottlingManager.OBJECT_THROTTLING_MANAGER);

        ThreadingProfile defaultThreadingProfile = muleContext.getDefaultThreadingProfile();
        // Works on a copy, so the context's default threading profile is left unchanged.
        MutableThreadingProfile throttlingTaskThreadingProfile = new MutableThreadingProfile(defaultThreadingProfile);
        throttlingTaskThreadingProfile.setThreadFactory(null);
        // Uses the larger of the default profile's max idle threads and the property, 50 if unset.
        // For example, max idle 10 gives 50 and max idle 100 gives 100. A non-numeric property
        // throws NumberFormatException from start.
        throttlingTaskThreadingProfile.setMaxThreadsActive(Math.max(defaultThreadingProfile.getMaxThreadsIdle(), Integer.valueOf(System.getProperty("mulesoft.throttling.throttlingtasks.maxactivethreads", "50"))));
        // Thread names start with the context's prefix, so pool threads can be told apart per
        // application.
        throttlingTaskExecutorPool = throttlingTaskThreadingProfile.createPool(ThreadNameHelper.getPrefix(muleContext) +  "throttling-task");

        MutableThreadingProfile delayedTaskExecutionThreadingProfile = new MutableThreadingProfile(defaultThreadingProfile);
        delayedTaskExecutionThreadingProfile.setThreadFactory(null);
        delayedTaskExecutionThreadingProfile.setMaxThreadsActive(Math.max(defaultThreadingProfile.getMaxThreadsIdle(), Integer.valueOf(System.getProperty("mulesoft.throttling.throttlingdelayedtasks.maxactivethreads", "50"))));
        // A scheduled pool built from the same kind of copied profile, sized by its own property.
        throttlerDelayedTasks = delayedTaskExecutionThreadingProfile.createScheduledPool(ThreadNameHelper.getPrefix(muleContext)  + "throttling-delayed-task");

        // Released last, so waiting runPhase calls see the manager and both pools set.
        throttlingPhaseStarted.release();
    }

    private void resetAccessControl(MuleEvent muleEvent) {
        // Events of other types are left as they are.
        if (muleEvent instanceof DefaultMuleEvent) {
            ((DefaultMuleEvent) muleEvent).resetAccessControl();
        }
    }

    @Override
    public void stop() throws MuleException {
        // shutdown rejects new tasks, so hand-offs after this point fail as phase failures.
        throttlingTaskExecutorPool.shutdown();
        throttlingTaskExecutorPool = null;
        throttlerDelayedTasks.shutdown();
        throttlerDelayedTasks = null;
        // A fresh latch makes a later start release it again; throttlingManager itself is kept.
        throttlingPhaseStarted = new Latch();
    }
}
