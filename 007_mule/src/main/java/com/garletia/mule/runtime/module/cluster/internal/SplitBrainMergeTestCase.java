/*
 * Exercises split-brain handling at two levels. With mocked managers, it drives the listener
 * returned by createConnectionListener directly and checks which manager gives up or takes the
 * polling role. With real Hazelcast instances on a multicast port chosen for each run, it breaks
 * the link between two members and checks when the merge properties let them rejoin. Each real
 * test passes a new random group name to TestCluster.getConfig. It passes the merge delay through
 * createConfig.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import static com.hazelcast.test.HazelcastTestSupport.assertClusterSize;
import static com.hazelcast.test.HazelcastTestSupport.assertClusterSizeEventually;
import static com.hazelcast.test.HazelcastTestSupport.assertClusterState;
import static com.hazelcast.test.HazelcastTestSupport.closeConnectionBetween;
import static com.hazelcast.test.HazelcastTestSupport.generateRandomString;
import static com.hazelcast.test.HazelcastTestSupport.sleepSeconds;
import static com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager.createConnectionListener;
import static com.garletia.mule.runtime.module.cluster.internal.MuleHazelcastInstanceFactory.newHazelcastInstance;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.properties.ClusterProperty;
import com.garletia.mule.runtime.module.cluster.api.ClusterLocker;
import com.garletia.mule.test.cluster.util.TestCluster;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

public class SplitBrainMergeTestCase extends AbstractMuleTestCase {

  @Rule
  public DynamicPort multicastPort = new DynamicPort("mule.cluster.test.multicastPort");

  /**
   * The two mocked managers stand for the two sides of a merged cluster; only the first is given a
   * locker to return.
   */
  private final HazelcastClusterManager hazelcastManager1 = mock(HazelcastClusterManager.class);
  private final HazelcastClusterManager hazelcastManager2 = mock(HazelcastClusterManager.class);
  private final ClusterLocker locker1 = mock(HazelcastClusterLocker.class);

  @Before
  public void setUp() {
    // Manager 1 acts as the node that was the primary poller before the merge, and manager 2 as
    // one that was not.
    when(hazelcastManager1.isPrimaryPollingInstance()).thenReturn(true);
    when(hazelcastManager1.getPrimaryNodePollingThread()).thenReturn(locker1);
    when(hazelcastManager2.isPrimaryPollingInstance()).thenReturn(false);
  }

  @Test
  public void onePrimaryNodeAfterMerge() {
    MembershipListener listener1 = createConnectionListener(hazelcastManager1);
    MembershipListener listener2 = createConnectionListener(hazelcastManager2);

    // Simulates each side seeing a member join after the merge; the event argument is null.
    listener1.memberAdded(null);
    listener2.memberAdded(null);

    // Only the former primary is told to stop polling and to notify its locker, and manager 2 must
    // never be promoted.
    verify(hazelcastManager1).setAsPollingNode(false);
    verify(locker1).notifyIfPollingNode();
    verify(hazelcastManager2, never()).setAsPollingNode(true);
  }

  @Test
  public void mergeAfterSplitBrain() {
    String groupName = generateRandomString(10);
    // A merge delay of 1 second keeps the rejoin step of this test short.
    final Config config = createConfig(groupName, 1);
    HazelcastInstance h1 = newHazelcastInstance(config);
    HazelcastInstance h2 = newHazelcastInstance(config);

    assertClusterSizeEventually(2, h1, h2);

    // Cutting the connection makes each instance see itself as a one-member cluster.
    closeConnectionBetween(h1, h2);

    assertClusterSizeEventually(1, h1);
    assertClusterSizeEventually(1, h2);

    // The merge task then reunites the two instances; checking the ACTIVE state confirms the
    // merged cluster was not left in another state.
    assertClusterSizeEventually(2, h1, h2);
    assertClusterState(ClusterState.ACTIVE, h1, h2);
  }

  @Test
  public void doesNotMergeDuringFewSecondsAfterSplitBrainButEventuallyDoes() {
    String groupName = generateRandomString(10);
    // With a 5-second delay, the merge cannot start until at least 5 seconds after the split.
    final Config config = createConfig(groupName, 5);
    HazelcastInstance h1 = newHazelcastInstance(config);
    HazelcastInstance h2 = newHazelcastInstance(config);

    assertClusterSizeEventually(2, h1, h2);

    closeConnectionBetween(h1, h2);

    // 3 seconds is shorter than the 5-second merge delay, so the immediate, non-eventual size
    // checks below must still see one member on each side.
    sleepSeconds(3);

    assertClusterSize(1, h1);
    assertClusterSize(1, h2);

    assertClusterSizeEventually(2, h1, h2);
  }

  /**
   * Sets both the first and the next merge delays to the same value, so the first merge attempt
   * and every retry wait mergeDelayInSeconds.
   */
  private Config createConfig(String groupName, int mergeDelayInSeconds) {
    final Config config = TestCluster.getConfig(groupName, multicastPort.getNumber());
    config.setProperty(ClusterProperty.MERGE_FIRST_RUN_DELAY_SECONDS.getName(), String.valueOf(mergeDelayInSeconds));
    config.setProperty(ClusterProperty.MERGE_NEXT_RUN_DELAY_SECONDS.getName(), String.valueOf(mergeDelayInSeconds));
    return config;
  }
}
