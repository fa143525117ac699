package com.garletia.mule.runtime.gw.retry;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * Allows clients to retry {@link Runnable}s.
 *
 * @param <T> unique identifier for {@link Runnable}.
 *
 */
public interface RunnableRetrier<T> extends Disposable {

    /**
     * Runnables sharing a key run one at a time, in the order they were submitted.
     */
    RunnableRetrier<T> scheduleRetry(T key, Runnable runnable);

    /**
     * True when more than one runnable is held for the key, meaning at least one is waiting behind
     * the one running.
     */
    boolean hasQueuedRunnables(T key);
}
