/*
 * Tests a time supplier built on a HazelcastInstance. Each get must ask the cluster for its time
 * again rather than reuse an earlier value, and the constructor must reject a null instance with a
 * NullPointerException.
 */
package com.garletia.mule.runtime.module.cluster.internal.time;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastTimeSupplier;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class HazelcastTimeSupplierTestCase extends AbstractMuleTestCase {

  @Rule
  public ExpectedException thrown = none();

  @Test
  public void currentClusterTime() {
    // Wall-clock milliseconds serve only as a recognisable value for the stubbed cluster time to
    // return.
    long now = now();
    HazelcastInstance mockHazelcastInstance = mock(HazelcastInstance.class);
    Cluster mockCluster = mock(Cluster.class);
    when(mockHazelcastInstance.getCluster()).thenReturn(mockCluster);
    when(mockCluster.getClusterTime()).thenReturn(now);
    HazelcastTimeSupplier hazelcastTimeSupplier = new HazelcastTimeSupplier(mockHazelcastInstance);

    assertThat(hazelcastTimeSupplier.get(), is(now));
    // The second value can equal the first if both reads fall in the same millisecond, so the
    // times(2) check below is what proves the supplier did not cache.
    now = now();
    when(mockCluster.getClusterTime()).thenReturn(now);
    assertThat(hazelcastTimeSupplier.get(), is(now));
    verify(mockCluster, times(2)).getClusterTime();
  }

  @Test
  public void hazelcastInstanceCannotBeNull() {
    // The expectation has to be registered before the throwing call, because the rule checks the
    // exception after the test body ends.
    thrown.expect(NullPointerException.class);
    new HazelcastTimeSupplier(null);
  }

  private long now() {
    return new Date().getTime();
  }

}
