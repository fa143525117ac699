/*
 * Shared base for scheduler tests. It holds the observer that records scheduled tasks, gives
 * access to recorded runnables and to an assertion message listing them, and offers reflection
 * helpers that check and then disable dispersion in a BackoffConfiguration. setUp carries no
 * @Before here, so a subclass must annotate an override and call super, as
 * BackoffSchedulerTestCase does.
 */
package com.garletia.mule.runtime.gw.backoff;

import com.garletia.anypoint.tests.printer.ListPrinter;
import com.garletia.anypoint.tests.scheduler.observer.RunnableLoggerObserver;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.function.dispersion.RangeDispersant;
import com.garletia.mule.runtime.gw.reflection.Inspector;
import com.garletia.mule.runtime.gw.reflection.VariableOverride;

import java.util.function.Function;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public abstract class BackoffTestCase {

    protected RunnableLoggerObserver executorLogger;

    public void setUp() {
        executorLogger = new RunnableLoggerObserver();
    }

    protected Runnable scheduledRunnable(int ithRunnable) {
        // The index follows the order in which tasks were scheduled; an index not yet recorded
        // makes List.get throw.
        return executorLogger.scheduledTasks().get(ithRunnable).runnable();
    }

    protected String iteration(final int ithIteration) {
        return "Simulation failed on iteration " + ithIteration + "\nScheduled tasks:" +
               ListPrinter.printer(executorLogger.scheduledTasks()).print();
    }

    protected BackoffConfiguration withNoDispersion(BackoffConfiguration configuration) {
        // Both dispersant fields must hold the expected RangeDispersant before they are replaced
        // with identity. The configuration passed in is changed in place and then returned.
        MatcherAssert.assertThat("Backoff dispersion function ill configured",
                   read(configuration, "backoffFunction.function.dispersant"),
                   Matchers.is(expectedBackoffDispersion()));
        MatcherAssert.assertThat("Backon dispersion function ill configured",
                   read(configuration, "backonFunction.function.dispersant"),
                   Matchers.is(expectedBackonDispersion()));
        // Disable dispersion from ranges function
        VariableOverride.overrideVariable("backoffFunction.function.dispersant").in(configuration).with(Function.identity());
        VariableOverride.overrideVariable("backonFunction.function.dispersant").in(configuration).with(Function.identity());
        return configuration;
    }

    protected RangeDispersant expectedBackonDispersion() {
        return new RangeDispersant(0.3, 1);
    }

    protected RangeDispersant expectedBackoffDispersion() {
        return new RangeDispersant(0.6, 1);
    }

    protected <Input, Output> Output read(final Input backoffConfiguration, final String variableName) {
        // The dotted variable name walks nested fields, and the result type is inferred at the
        // call site without any check.
        return new Inspector(backoffConfiguration).read(variableName);
    }
}
