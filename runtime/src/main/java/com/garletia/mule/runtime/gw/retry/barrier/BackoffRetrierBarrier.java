package com.garletia.mule.runtime.gw.retry.barrier;

import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;

/**
 * A {@link BackoffBarrier} of a retrier: it knows the key of the runnable being retried and the
 * retrier that runs it.
 *
 * @param <T> key type of the retrier
 */
public abstract class BackoffRetrierBarrier<T> implements BackoffBarrier {

    protected T key;
    protected RunnableRetrier<T> retrier;

    /**
     * Subclasses read both fields when asked whether to back off, so this must run before the
     * barrier is consulted.
     */
    public void initialise(T key, RunnableRetrier<T> retrier) {
        this.key = key;
        this.retrier = retrier;
    }
}
