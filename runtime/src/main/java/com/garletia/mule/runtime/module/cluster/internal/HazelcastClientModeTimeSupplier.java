/*
 * Supplies cluster time in client mode by submitting a callable through a Hazelcast executor and
 * blocking on its future, one remote call for each of get, getAsLong and getAsInstant.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.google.common.base.Preconditions;
import com.hazelcast.core.IExecutorService;

import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.mule.runtime.api.time.TimeSupplier;

/**
 * A {@link TimeSupplier} that operates on top of an Hazelcast instance in client mode
 */
public class HazelcastClientModeTimeSupplier implements TimeSupplier {

  private IExecutorService executorService;

  public HazelcastClientModeTimeSupplier(HazelcastClusterManager hazelcastManager) {
    Preconditions.checkNotNull(hazelcastManager, "Hazelcast manager cannot be null");
    this.executorService = new HazelcastExecutorService(hazelcastManager);
  }
  /**
   * Replaces the executor built in the constructor, so later calls submit through the given
   * service instead.
   */
  public void setExecutorService(IExecutorService executorService) {
    this.executorService = executorService;
  }

  @Override
  public Long get() {
    Future<Long> remoteCallFuture = executorService.submit(getCurrentTimeInMillisCallable());
    try {
      return remoteCallFuture.get();
    } catch (Exception e) {
      // Any failure of the submitted call or of the wait, including interruption, yields null.
      return null;
    }
  }

  @Override
  public long getAsLong() {
    Future<Long> remoteCallFuture = executorService.submit(getCurrentTimeInMillisCallable());
    try {
      return remoteCallFuture.get();
    } catch (Exception e) {
      // Failure yields -1, which getAsInstant turns into one millisecond before the epoch.
      return -1;
    }
  }

  @Override
  public Instant getAsInstant() {
    return Instant.ofEpochMilli(getAsLong());
  }

  private Callable getCurrentTimeInMillisCallable() {
    return new CurrentTimeInMillisCallable();
  }
}
