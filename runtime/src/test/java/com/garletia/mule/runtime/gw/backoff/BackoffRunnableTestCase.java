/*
 * Checks that a BackoffRunnable writes one debug line when it starts backing off or backing on,
 * naming the phase, the step and the delay. A counting barrier decides how many runs should back
 * off. The runnable's execute is stubbed out. The logger of the runnable's initial state is
 * swapped, through reflection, for a MockLogger that the assertions read back.
 */
package com.garletia.mule.runtime.gw.backoff;

import com.garletia.anypoint.tests.logger.DebugLine;
import com.garletia.anypoint.tests.logger.MockLogger;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.backoff.state.State;
import com.garletia.mule.runtime.gw.reflection.Inspector;
import com.garletia.mule.runtime.gw.reflection.VariableOverride;

import java.util.function.Function;
import java.util.stream.IntStream;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

@Ignore("AGW-2216")
public class BackoffRunnableTestCase {

    private MockLogger logger;

    @Test
    public void logDelayingTimeWhenBackingOff() {
        // Given
        final BackoffRunnable runnable = backoffRunnable(barrier(2));

        // When
        runnable.run();

        // Then
        runnable.otherwise(() -> Assert.fail("Runnable should remain unstable")).go();

        assertDebugLine("backoff", runnable);
    }

    @Test
    public void logDelayingTimeWhenBackingOn() {
        // Given
        final BackoffRunnable backoffRunnable = backoffRunnable(barrier(3));

        // When
        IntStream.range(0, 3).forEach(i -> backoffRunnable.run());

        // Then
        backoffRunnable.otherwise(() -> Assert.fail("Runnable should remain unstable")).go();
        assertDebugLine("backon", backoffRunnable);
    }

    private void assertDebugLine(final String statusName, final BackoffRunnable backoffRunnable) {
        // Then
        MatcherAssert.assertThat(logger.lines(), Matchers.hasSize(1));
        MatcherAssert.assertThat(logger.lines().get(0), Matchers.is(new DebugLine("Applying {} step #{}: delaying polling for {} seconds.",
                                                           statusName, 1, backoffRunnable.delay().inSeconds())));
    }

    private BackoffRunnable backoffRunnable(final BackoffBarrier backoffBarrier) {
        final BackoffRunnable backoffRunnable = new BackoffRunnable(configuration(), backoffBarrier) {

            @Override
            protected SessionMetadata execute() {
                // Returning null means the barrier receives null metadata, which the barrier()
                // lambda ignores.
                return null;
            }
        };
        overrideStateLogger(backoffRunnable);
        return backoffRunnable;
    }

    private void overrideStateLogger(final BackoffRunnable backoffRunnable) {
        logger = new MockLogger();
        final Inspector runnableInspector = new Inspector(backoffRunnable);
        // Inspector reads the private currentState field, and only that state object gets the
        // MockLogger. The logger field is replaced each time a runnable is built, so assertions
        // see only the latest one.
        final State state = runnableInspector.read("currentState");
        VariableOverride.overrideLogger().in(state).with(logger);
    }

    private BackoffConfiguration configuration() {
        return new BackoffConfiguration.Builder(new GatewayConfiguration())
                .backoff(2, 1, 5, Function.identity())
                .backon(2, 1, 3, Function.identity())
                .build();
    }

    private BackoffBarrier barrier(final int amountOfFailures) {
        // The one-element array lets the lambda change its counter, because captured locals must
        // be effectively final. The count carries over between calls: with amountOfFailures 2,
        // call one gives 1<2 true and call two gives 2<2 false.
        final int[] i = { 0 };
        return (sessionMetadata, configuration) -> {
            i[0]++;
            return i[0] < amountOfFailures;
        };
    }
}
