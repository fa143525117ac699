/*
 * Checks that HazelcastClusterManager.create, given a fresh DefaultClassLoaderManager and null as
 * its second argument, returns null rather than a manager, the case the test name ties to having
 * no cluster id configured.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import static org.hamcrest.core.IsNull.nullValue;
import static org.junit.Assert.assertThat;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import org.junit.Test;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class NoClusterIdConfigTestCase extends AbstractMuleTestCase {

  @Test
  public void testNoClusterIdConfigured() throws InitialisationException {
    assertThat(HazelcastClusterManager.create(new DefaultClassLoaderManager(), null), nullValue());
  }
}
