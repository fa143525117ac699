/*
 * Builds each backoff State directly with a chosen barrier and step count, calls next once or in a
 * chain, and compares the resulting state or its delay. The fake barriers report a fixed backoff
 * answer and a fixed fatal-error flag, so each test isolates one transition between stable,
 * backing off, backing on and error. A configuration subclass replaces the step limits and
 * defaults them to Integer.MAX_VALUE, so no limit is reached unless a test sets one. Tests that
 * need real delay curves or fast recovery rebuild the configuration with the builder before
 * creating any state.
 */
package com.garletia.mule.runtime.gw.backoff;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.backoff.state.BackingOff;
import com.garletia.mule.runtime.gw.backoff.state.BackingOn;
import com.garletia.mule.runtime.gw.backoff.state.Stable;
import com.garletia.mule.runtime.gw.backoff.state.State;

import java.util.function.Function;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests backoff states to perform appropriate transitions when new {@link SessionMetadata} is received.
 */
public class BackoffStateTestCase {

    private BackoffConfiguration configuration;
    private SessionMetadata sessionMetadata;

    @Before
    public void before() {
        // The metadata is a plain mock that the fake barriers never read, so its content has no
        // effect on any transition.
        sessionMetadata = Mockito.mock(SessionMetadata.class);
        configuration = new TestBackoffConfiguration();
    }

    @Test
    public void remainNoBacking() {
        Assert.assertThat(stable(succeeds()).next(sessionMetadata), Matchers.is(stable(succeeds())));
    }

    @Test
    public void looseNoBacking() {
        // A failing barrier moves stable into backing off at step 1.
        Assert.assertThat(stable(fails()).next(sessionMetadata), Matchers.is(off(succeeds(), 1)));
    }

    @Test
    public void returnToNoBacking() {
        Assert.assertThat(on(succeeds(), 1).next(sessionMetadata), Matchers.is(stable(succeeds())));
        Assert.assertThat(off(succeeds(), 1).next(sessionMetadata), Matchers.is(stable(succeeds())));
    }

    @Test
    public void changeFromOffToOn() {
        // Backing off at step 12 with a succeeding barrier becomes backing on one step lower, at
        // 11.
        Assert.assertThat(off(succeeds(), 12).next(sessionMetadata), Matchers.is(on(succeeds(), 11)));
    }

    @Test
    public void changeFromOffToOnWithOverflowSteps() {
        // With backonSteps set to 5, the step count taken from 12 would be 11 but is capped at 5.
        configuration = new TestBackoffConfiguration(5, 12312);
        Assert.assertThat(off(succeeds(), 12).next(sessionMetadata), Matchers.is(on(succeeds(), 5)));
    }

    @Test
    public void remainBackingOff() {
        Assert.assertThat(off(fails(), 23).next(sessionMetadata), Matchers.is(off(succeeds(), 24)));
    }

    @Test
    public void remainBackingOffWithOverflowState() {
        configuration = new TestBackoffConfiguration(5, 10);
        // With backoffSteps set to 10, failing again at step 10 stays at 10 instead of going to
        // 11.
        Assert.assertThat(off(fails(), 10).next(sessionMetadata), Matchers.is(off(succeeds(), 10)));
    }

    @Test
    public void remainBackingOn() {
        // Backing on counts down, 3 to 2. At step 1 the next success returns to stable, as
        // returnToNoBacking shows.
        Assert.assertThat(on(succeeds(), 3).next(sessionMetadata), Matchers.is(on(succeeds(), 2)));
    }

    @Test
    public void changeFromOnToOff() {
        Assert.assertThat(on(fails(), 1).next(sessionMetadata), Matchers.is(off(succeeds(), 1)));
        // A failure while backing on keeps the step number and switches to backing off.
        Assert.assertThat(on(fails(), 23).next(sessionMetadata), Matchers.is(off(succeeds(), 23)));
    }

    @Test
    public void noDelayWhenNoBacking() {
        Assert.assertThat(new Stable(configuration, succeeds()).delay(), Matchers.is(Period.seconds(0)));
    }

    @Test
    public void delayOnBackingOff() {
        // Given
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .backoff(2, 1, 4 /* 16 seconds max. */, Function.identity())
                .build();
        // Each failure adds a step, and the asserted delays double from 2 to 16 seconds. The fifth
        // failure stays at 16 because the step count is capped at 4.
        final State failOnce = stable(fails()).next(sessionMetadata);
        final State failTwice = failOnce.next(sessionMetadata);
        final State failThreeTimes = failTwice.next(sessionMetadata);
        final State failFourTimes = failThreeTimes.next(sessionMetadata);
        final State failFiveTimes = failFourTimes.next(sessionMetadata);

        // When
        Assert.assertThat(failOnce.delay(), Matchers.is(Period.seconds(2)));
        Assert.assertThat(failTwice.delay(), Matchers.is(Period.seconds(4)));
        Assert.assertThat(failThreeTimes.delay(), Matchers.is(Period.seconds(8)));
        Assert.assertThat(failFourTimes.delay(), Matchers.is(Period.seconds(16)));

        // Then
        Assert.assertThat(failFiveTimes.delay(), Matchers.is(Period.seconds(16)));
    }

    @Test
    public void delayOnBackingOn() {
        // Given
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .backon(3, 1, 3 /* 9 seconds max. */, Function.identity())
                .build();
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .backon(3, 1, 3 /* 9 seconds max. */, Function.identity())
                .build();
        // Backing off at step 3 recovers into backing on, asserted at 9 seconds, then 3 seconds,
        // then Stable with no delay. Later successes stay Stable.
        final State recoverOnce = off(succeeds(), 3).next(sessionMetadata);
        final State recoverTwice = recoverOnce.next(sessionMetadata);
        final State recoverThreeTimes = recoverTwice.next(sessionMetadata);
        final State recoverFourTimes = recoverThreeTimes.next(sessionMetadata);

        // When
        Assert.assertThat(recoverOnce.delay(), Matchers.is(Period.seconds(9)));
        Assert.assertThat(recoverTwice.delay(), Matchers.is(Period.seconds(3)));
        Assert.assertThat(recoverThreeTimes.delay(), Matchers.is(Period.seconds(0)));
        Assert.assertThat(recoverThreeTimes, Matchers.instanceOf(Stable.class));

        // Then
        Assert.assertThat(recoverFourTimes.delay(), Matchers.is(Period.seconds(0)));
        Assert.assertThat(recoverFourTimes, Matchers.instanceOf(Stable.class));
    }

    @Test
    public void noBackonForNonReschedulableTasks() {
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .fastRecovery()
                .build();
        // With fast recovery there is no backon phase, so a success while backing off at step 10
        // goes straight to stable.
        Assert.assertThat(off(succeeds(), 10).next(sessionMetadata), Matchers.is(stable(succeeds())));
    }

    @Test
    public void errorWhenStable() {
        // A crashing barrier turns stable into error at step 1.
        Assert.assertThat(stable(crashes()).next(sessionMetadata), Matchers.is(error(succeeds(), 1)));
    }

    @Test
    public void errorWhenBackoff() {
        // From backing off, error takes the current step plus one: 1 becomes 2 and 23 becomes 24.
        Assert.assertThat(off(crashes(), 1).next(sessionMetadata), Matchers.is(error(succeeds(), 2)));
        Assert.assertThat(off(crashes(), 23).next(sessionMetadata), Matchers.is(error(succeeds(), 24)));
    }

    @Test
    public void errorWhenBackon() {
        // Backing on enters error the same way, with the step increased by one.
        Assert.assertThat(on(crashes(), 1).next(sessionMetadata), Matchers.is(error(succeeds(), 2)));
        Assert.assertThat(on(crashes(), 23).next(sessionMetadata), Matchers.is(error(succeeds(), 24)));
    }

    @Test
    public void errorWhenError() {
        Assert.assertThat(error(crashes(), 1).next(sessionMetadata), Matchers.is(error(succeeds(), 2)));
        // An error state keeps counting up on further crashes.
        Assert.assertThat(error(crashes(), 23).next(sessionMetadata), Matchers.is(error(succeeds(), 24)));
    }

    @Test
    public void remainErrorDespiteOutcomeOnFastRecovery() {
        // Given
        configuration = new BackoffConfiguration.Builder(new GatewayConfiguration())
                .fastRecovery()
                .build();

        // Then - When
        Assert.assertThat(error(succeeds(), 1).next(sessionMetadata), Matchers.is(error(succeeds(), 2)));
        Assert.assertThat(error(fails(), 1).next(sessionMetadata), Matchers.is(error(succeeds(), 2)));
    }

    /**
     * The state helpers read the configuration field at call time, so a test that reassigns it
     * must do so before building states.
     */
    protected State stable(final BackoffBarrier backoffBarrier) {
        return new Stable(configuration, backoffBarrier);
    }

    protected State off(final BackoffBarrier backoffBarrier, final int steps) {
        return new BackingOff(configuration, backoffBarrier, steps);
    }

    protected State on(final BackoffBarrier backoffBarrier, final int steps) {
        return new BackingOn(configuration, backoffBarrier, steps);
    }

    protected State error(final BackoffBarrier backoffBarrier, final int steps) {
        return new com.garletia.mule.runtime.gw.backoff.state.Error(configuration, backoffBarrier, steps);
    }

    private BackoffBarrier succeeds() {
        return action(false, false);
    }

    private FakeMetadataProcessor fails() {
        return action(true, false);
    }

    private FakeMetadataProcessor crashes() {
        return action(true, true);
    }

    private FakeMetadataProcessor action(final boolean endpointFails, final boolean fatalError) {
        return new FakeMetadataProcessor(endpointFails, fatalError);
    }

    /**
     * shouldBackoff returns endpointFails and gotError returns fatalError, whatever their
     * arguments are. crashes() sets both flags.
     */
    private class FakeMetadataProcessor implements BackoffBarrier {

        private final boolean endpointFails;
        private final boolean fatalError;

        public FakeMetadataProcessor(boolean endpointFails, boolean fatalError) {
            this.endpointFails = endpointFails;
            this.fatalError = fatalError;
        }

        @Override
        public boolean shouldBackoff(final SessionMetadata sessionMetadata, final BackoffConfiguration configuration) {
            return endpointFails;
        }

        public boolean gotError(final SessionMetadata sessionMetadata) {
            return fatalError;
        }
    }

    /**
     * Keeps everything from a default builder and overrides only the two step limits.
     */
    private class TestBackoffConfiguration extends BackoffConfiguration {

        private final int backonSteps;
        private final int backoffSteps;

        private TestBackoffConfiguration() {
            // With both limits at Integer.MAX_VALUE, step counts such as 23 to 24 never reach a
            // cap.
            this(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        private TestBackoffConfiguration(final int backonSteps, final int backoffSteps) {
            super(new BackoffConfiguration.Builder(new GatewayConfiguration()));
            this.backonSteps = backonSteps;
            this.backoffSteps = backoffSteps;
        }

        @Override
        public int backoffSteps() {
            return backoffSteps;
        }

        @Override
        public int backonSteps() {
            return backonSteps;
        }
    }

}
