/*
 * Receives callbacks after a BackoffRunnable's fast-recovery run: still unstable, now stable, or
 * aborted on error. The two non-abort callbacks carry a configuration for the next scheduling, and
 * each callback returns an observer so calls can be chained.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.observer;

import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.FastRecoveryConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;

/**
 * Allows clients to observe {@link BackoffRunnable} fast recovery transitions.
 *
 */
public interface FastRecoveryObserver {

    FastRecoveryObserver fastRecoveryUnstable(BackoffRunnable backoffRunnable, FastRecoveryConfiguration configuration);

    FastRecoveryObserver fastRecoveryStable(BackoffRunnable backoffRunnable, FastRecoveryConfiguration configuration);

    FastRecoveryObserver fastRecoveryAbort(BackoffRunnable backoffRunnable);
}
