/*
 * Tests two ways of reading cluster time. The callable asks its injected Hazelcast instance for
 * the cluster time. The client-mode supplier submits work to an executor service and returns the
 * future's result. Every mock returns 10, so any other result shows the value came from somewhere
 * else.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TimeSuppliersTestCase {

  @Test
  public void getTime() throws Exception {
    CurrentTimeInMillisCallable callable = new CurrentTimeInMillisCallable();
    HazelcastInstance instance = mock(HazelcastInstance.class);
    Cluster cluster = mock(Cluster.class);
    when(instance.getCluster()).thenReturn(cluster);
    // With the cluster time stubbed to 10, a result of 10 shows the callable returns
    // getClusterTime from the injected instance unchanged.
    when(cluster.getClusterTime()).thenReturn(10L);
    // The instance must be injected before call(), since the callable reads the time through it.
    callable.setHazelcastInstance(instance);

    assertThat(callable.call(), is(10L));
  }

  @Test
  public void supplier() throws Exception {
    final HazelcastClusterManager clusterManager = mock(HazelcastClusterManager.class);
    when(clusterManager.isClientModeEnabled()).thenReturn(true);

    HazelcastClientModeTimeSupplier supplier = new HazelcastClientModeTimeSupplier(clusterManager);
    IExecutorService executorService = mock(IExecutorService.class);
    supplier.setExecutorService(executorService);

    // Any submitted Callable gets an already completed future of 10, so get() returns without
    // waiting.
    when(executorService.submit(any(Callable.class))).thenReturn(completedFuture(10L));

    assertThat(supplier.get(), is(10L));
    // Both accessors must give the same 10, whether the value is read as an object or as a
    // primitive long.
    assertThat(supplier.getAsLong(), is(10L));
  }

}
