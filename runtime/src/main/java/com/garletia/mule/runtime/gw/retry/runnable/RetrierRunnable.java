package com.garletia.mule.runtime.gw.retry.runnable;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.ErrorSessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.RetryFailedSessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.RetrySuccessfulSessionMetadata;

/**
 * Runs a retrier's runnable: an exception marks the run as failed (retried), an error as aborted.
 *
 * @param <T> key type of the retrier
 */
public class RetrierRunnable<T> extends BackoffRunnable {

    private final T key;
    private final Runnable inner;

    /**
     * The key identifies this task to the retrier and to barriers such as BackoffWhilstAlone. The
     * inner runnable is the caller's own work.
     */
    public RetrierRunnable(T key, Runnable inner, BackoffConfiguration configuration, BackoffBarrier backoffBarrier) {
        super(configuration, backoffBarrier);
        this.key = key;
        this.inner = inner;
    }

    public T key() {
        return key;
    }

    public Runnable inner() {
        return inner;
    }

    @Override
    protected SessionMetadata execute() {
        // The catch order matters: Exception comes first, so only Errors and other non-Exception
        // throwables reach the second clause. No throwable escapes execute.
        try {
            inner.run();
            return new RetrySuccessfulSessionMetadata();
        } catch (Exception e) {
            return new RetryFailedSessionMetadata();
        } catch (Throwable t) {
            return new ErrorSessionMetadata();
        }
    }
}
