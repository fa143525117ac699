/*
 * Runs one unit of work and moves a backoff state machine based on its outcome. Each run() calls
 * the subclass's execute(), then replaces the current state with the one chosen from the returned
 * session metadata. Callers then register closures with ifUnstable, ifError and otherwise and call
 * go(); these act on the state left by the last run, and delay() reports that state's delay.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.runnable;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.backoff.state.Stable;
import com.garletia.mule.runtime.gw.backoff.state.State;

public abstract class BackoffRunnable implements Runnable {

    private State currentState;

    /**
     * Create a {@link BackoffRunnable}
     *
     * @param configuration backoff configuration
     */
    public BackoffRunnable(BackoffConfiguration configuration, BackoffBarrier backoffBarrier) {
        // Every runnable starts in the Stable state built from the given configuration and
        // barrier.
        this.currentState = new Stable(configuration, backoffBarrier);
    }

    @Override
    public void run() {
        SessionMetadata metadata = execute();
        // The state is replaced only after execute() returns; if execute() throws, the previous
        // state is kept.
        currentState = currentState.next(metadata);
    }

    public BackoffRunnable ifUnstable(Runnable closure) {
        currentState.ifUnstable(closure);
        return this;
    }

    public BackoffRunnable ifError(Runnable closure) {
        currentState.ifError(closure);
        return this;
    }

    public BackoffRunnable otherwise(Runnable closure) {
        currentState.otherwise(closure);
        return this;
    }

    public BackoffRunnable go() {
        currentState.log().go();
        return this;
    }

    public Period delay() {
        return currentState.delay();
    }

    protected abstract SessionMetadata execute();

    @Override
    public String toString() {
        return "BackoffRunnable{"
                + "hashcode=" + hashCode()
                + ", currentState=" + currentState
                + '}';
    }
}
