package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.ThrottlingPhase;
import com.garletia.mule.throttling.algorithm.api.FixedTimeFrameAlgorithmBuilder;
import com.garletia.mule.throttling.algorithm.api.Period;
import com.garletia.mule.throttling.algorithm.api.RollingTimeFrameAlgorithmBuilder;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.notification.api.ThrottlingExceededNotification;
import com.garletia.mule.throttling.notification.api.ThrottlingExceededNotificationListener;
import com.garletia.mule.throttling.policy.SimpleThrottlingPolicy;
import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.builder.StandaloneSentinelBuilder;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.identity.SentinelIdentity;
import com.garletia.mule.throttling.v2.memory.Atomically;
import com.garletia.mule.throttling.v2.memory.LocalMemory;
import com.garletia.mule.throttling.v2.memory.access.key.Key;
import com.garletia.mule.throttling.v2.memory.access.key.SingleKey;
import com.garletia.mule.throttling.v2.quota.DistributedQuota;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SharedClock;
import com.garletia.mule.throttling.v2.time.frame.NullTimeFrame;
import com.garletia.mule.throttling.v2.time.period.MillisPeriod;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.execution.MessageProcessContext;
import org.mule.execution.PhaseResultNotifier;
import org.mule.execution.ThrottlingPhaseTemplate;

/**
 * Throttling from just behind the license check: the algorithms, the v2 sentinel and the phase
 * that admits or rejects messages from a source.
 */
public class ThrottlingTestCase
{
    private final DefaultMuleContext context = TestHost.context("throttled-app");

    private static int admitted(ThrottlingAlgorithm algorithm, int requests)
    {
        int admitted = 0;
        for (int i = 0; i < requests; i++)
        {
            admitted += algorithm.throttle() ? 1 : 0;
        }
        return admitted;
    }

    @Test
    public void fixedTimeFrameAdmitsTheQuotaPerFrame()
    {
        ThrottlingAlgorithm algorithm = new FixedTimeFrameAlgorithmBuilder(context).setMaximumRequestsPerPeriod(3).setPeriod(Period.HOUR).setAlgorithmUniqueIdentifier("fixed").build();
        assertEquals(3, admitted(algorithm, 5));
    }

    @Test
    public void monthAndYearFramesWaitUntilTheFirstDayOfTheNextOne() throws Exception
    {
        ZonedDateTime today = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
        assertWaitsUntil(Period.MONTH, today.with(TemporalAdjusters.firstDayOfNextMonth()));
        assertWaitsUntil(Period.YEAR, today.with(TemporalAdjusters.firstDayOfNextYear()));
    }

    private void assertWaitsUntil(Period period, ZonedDateTime nextFrame) throws Exception
    {
        ThrottlingAlgorithm algorithm = new FixedTimeFrameAlgorithmBuilder(context).setMaximumRequestsPerPeriod(1).setPeriod(period).setAlgorithmUniqueIdentifier("calendar-" + period.getDurationTimeInMillis()).build();
        assertEquals(1, admitted(algorithm, 2));
        long expected = nextFrame.toInstant().toEpochMilli() - System.currentTimeMillis();
        long wait = algorithm.getStatistics().getRenewalTimeInMillis();
        assertTrue("wait " + wait + " ms, expected about " + expected + " ms", Math.abs(wait - expected) < 60000);
    }

    @Test
    public void rollingTimeFrameAdmitsAgainOnceRequestsAgeOut() throws Exception
    {
        ThrottlingAlgorithm algorithm = new RollingTimeFrameAlgorithmBuilder(context).setMaximumRequestsPerPeriod(2).setTimePeriodMillis(400).setAlgorithmUniqueIdentifier("rolling").build();
        assertEquals(2, admitted(algorithm, 3));
        Thread.sleep(500);
        assertTrue(algorithm.throttle());
    }

    @Test
    public void standaloneSentinelWithFixedAndRollingFrames() throws Exception
    {
        Sentinel fixed = new StandaloneSentinelBuilder(new SentinelIdentity("fixed", "node1")).requests(2, new MillisPeriod(60000)).withFixedFrame().build();
        assertEquals(2, admitted(fixed, 4));
        Sentinel rolling = new StandaloneSentinelBuilder(new SentinelIdentity("rolling", "node1")).requests(1, new MillisPeriod(300)).withRollingFrame().build();
        assertEquals(1, admitted(rolling, 2));
        Thread.sleep(400);
        assertTrue(rolling.throttle());
    }

    @Test
    public void addedQuotaMovesTheThresholdToHalfOfTheQuota()
    {
        LocalQuotaStore store = new LocalQuotaStore(0, 10);
        store.add().quota(4);
        store.add().served(7);
        assertTrue(store.approachingLimit());
    }

    @Test
    public void distributedQuotaAsksInAdvanceOnceWhileTheRequestIsPending()
    {
        final List<Runnable> scheduled = new ArrayList<>();
        DistributedQuota quota = new DistributedQuota(new SentinelIdentity("shared", "node1"), new LocalQuotaStore(6, 10), null, null, null, null)
        {
            @Override
            protected void async(Runnable closure)
            {
                scheduled.add(closure);
            }
        };
        quota.aboutToQuery();
        quota.aboutToQuery();
        assertEquals(1, scheduled.size());
    }

    @Test
    public void atomicallyUnlocksWhenTheClosureThrows()
    {
        final List<String> calls = new ArrayList<>();
        LocalMemory memory = new LocalMemory()
        {
            @Override
            public void lock(Key key)
            {
                calls.add("lock");
            }

            @Override
            public void unlock(Key key)
            {
                calls.add("unlock");
            }
        };
        try
        {
            Atomically.atomically(memory, new SingleKey("quota"), (Runnable) () -> { throw new IllegalStateException("closure failed"); });
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        assertEquals(Arrays.asList("lock", "unlock"), calls);
    }

    @Test
    public void nodeIdentifyingWhileAnotherDisposesStaysAMember() throws Exception
    {
        final ReentrantLock lock = new ReentrantLock();
        final SentinelIdentity leaving = new SentinelIdentity("shared", "node1");
        final SentinelIdentity joining = new SentinelIdentity("shared", "node2");
        final SharedQuotaStore[] store = {null};
        final Thread[] joiner = {null};
        final boolean[] disposing = {false};
        // Each get returns a copy, as a cluster memory does; node2 identifies while node1's dispose holds the members it read.
        LocalMemory memory = new LocalMemory()
        {
            @Override
            public void lock(Key key)
            {
                lock.lock();
            }

            @Override
            public void unlock(Key key)
            {
                lock.unlock();
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Key key)
            {
                T value = super.get(key);
                if (disposing[0] && joiner[0] == null && key.equals(SharedQuotaStore.key(leaving, SharedQuotaStore.MEMBERS)))
                {
                    joiner[0] = new Thread(() -> store[0].identify(joining, 10, 10, new NullTimeFrame()));
                    joiner[0].start();
                    while (joiner[0].isAlive() && !lock.hasQueuedThread(joiner[0]))
                    {
                        Thread.yield();
                    }
                }
                return value instanceof Map ? (T) new HashMap<>((Map<?, ?>) value) : value;
            }
        };
        store[0] = new SharedQuotaStore(memory, new SharedClock()
        {
            public Clock clock()
            {
                return null;
            }

            public void identified(Identity identity)
            {
            }
        });
        store[0].identify(leaving, 10, 10, new NullTimeFrame());
        disposing[0] = true;
        store[0].dispose(leaving);
        joiner[0].join();
        assertEquals(Collections.singleton("node2"), ((Map<?, ?>) memory.get(SharedQuotaStore.key(leaving, SharedQuotaStore.MEMBERS))).keySet());
    }

    @Test
    public void phaseAdmitsThenRejectsAndNotifies() throws Exception
    {
        MuleThrottlingManager manager = (MuleThrottlingManager) context.getRegistry().get(MuleThrottlingManager.OBJECT_THROTTLING_MANAGER);
        ThrottlingAlgorithm algorithm = new FixedTimeFrameAlgorithmBuilder(context).setMaximumRequestsPerPeriod(1).setPeriod(Period.HOUR).setAlgorithmUniqueIdentifier("phase").build();
        final SimpleThrottlingPolicy policy = new SimpleThrottlingPolicy(algorithm, context.getNotificationManager());
        manager.addThrottlingPolicyLookup((source, event) -> policy);
        final List<ThrottlingExceededNotification> exceeded = new ArrayList<>();
        context.getNotificationManager().addListener((ThrottlingExceededNotificationListener) exceeded::add);

        ThrottlingPhase phase = new ThrottlingPhase();
        phase.setMuleContext(context);
        phase.start();
        try
        {
            assertEquals("success", run(phase));
            assertEquals("consumed", run(phase));
            assertEquals(1, exceeded.size());
            assertEquals(ThrottlingExceededNotification.MESSAGE_DISCARD_ACTION, exceeded.get(0).getAction());
        }
        finally
        {
            phase.stop();
        }
    }

    private String run(ThrottlingPhase phase)
    {
        final MuleEvent event = TestHost.event(context, "request");
        final String[] result = {null};
        final boolean[] discarded = {false};
        ThrottlingPhaseTemplate template = new ThrottlingPhaseTemplate()
        {
            public MuleEvent getMuleEvent()
            {
                return event;
            }

            public void discardMessageOnThrottlingExceeded()
            {
                discarded[0] = true;
            }

            public void setThrottlingPolicyStatistics(long remaining, long maximum, long untilNext)
            {
            }
        };
        MessageProcessContext processContext = new MessageProcessContext()
        {
            public org.mule.api.source.MessageSource getMessageSource()
            {
                return listener -> { };
            }

            public boolean supportsAsynchronousProcessing()
            {
                return false;
            }
        };
        phase.runPhase(template, processContext, new PhaseResultNotifier()
        {
            public void phaseSuccessfully()
            {
                result[0] = "success";
            }

            public void phaseFailure(Exception reason)
            {
                result[0] = "failure: " + reason;
            }

            public void phaseConsumedMessage()
            {
                result[0] = "consumed";
            }
        });
        assertEquals(result[0].equals("consumed"), discarded[0]);
        return result[0];
    }
}
