/*
 * Base for the backoff states a BackoffRunnable moves between. Subclasses supply next, delay, go
 * and log, while the closures registered through ifUnstable, ifError and otherwise are stored here
 * as Optionals for them to use; each setter replaces any earlier closure of its kind and returns
 * this so calls chain. The configuration and barrier stay protected so subclasses can decide
 * transitions from them.
 */
package com.garletia.mule.runtime.gw.backoff.state;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class State {

    protected static final Logger LOGGER = LoggerFactory.getLogger(State.class);

    protected BackoffConfiguration configuration;
    protected BackoffBarrier backoffBarrier;

    protected Optional<Runnable> unstableClosure;
    protected Optional<Runnable> stableClosure;
    protected Optional<Runnable> errorClosure;

    public State(BackoffConfiguration backoffConfiguration, BackoffBarrier backoffBarrier) {
        this.configuration = backoffConfiguration;
        this.backoffBarrier = backoffBarrier;
        // Ensures the unstable and stable closures start as empty Optionals rather than null.
        resetClosures();
    }

    public abstract State next(SessionMetadata sessionMetadata);

    public abstract Period delay();

    public State ifUnstable(Runnable closure) {
        unstableClosure = Optional.of(closure);
        return this;
    }

    public State ifError(Runnable closure) {
        errorClosure = Optional.of(closure);
        return this;
    }

    public State otherwise(Runnable closure) {
        stableClosure = Optional.of(closure);
        return this;
    }

    public abstract State go();

    public abstract State log();

    protected State resetClosures() {
        unstableClosure = Optional.empty();
        stableClosure = Optional.empty();
        return this;
    }
}
