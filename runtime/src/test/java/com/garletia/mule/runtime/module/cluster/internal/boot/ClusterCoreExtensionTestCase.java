/*
 * Exercises the Hazelcast-backed cluster core extension in isolation, one fresh extension per
 * test. Most tests pass it through the shared helper at the bottom, which sets a server lock
 * factory and then calls initialise. Tests that need a cluster manager override
 * createHazelcastManager in an anonymous subclass: returning the deep-stubbed mock stands for an
 * active cluster, and returning null stands for a disabled one. Each test gets a temporary folder
 * as mule.home, set before it runs and cleared after, so anything written under that home stays in
 * a throwaway directory.
 */
package com.garletia.mule.runtime.module.cluster.internal.boot;

import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNull.nullValue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.artifact.ArtifactType.APP;
import static org.mule.runtime.core.privileged.registry.LegacyRegistryUtils.lookupObject;

import com.garletia.mule.runtime.module.cluster.api.ClusteringTicket;
import com.garletia.mule.runtime.module.cluster.api.notification.ClusterMembershipListener;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastTimeSupplier;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterConfigExtension;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.DefaultMuleConfiguration;
import org.mule.runtime.core.internal.config.CustomService;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.lock.ServerLockFactory;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;
import org.mule.tck.util.MuleContextUtils;

@SmallTest
public class ClusterCoreExtensionTestCase extends AbstractMuleTestCase {

  /**
   * Application names used as keys in the user context map; the lifecycle test checks put and
   * remove calls against them.
   */
  private static final String APP_1_NAME = "APP1_NAME";
  private static final String APP_2_NAME = "APP2_NAME";

  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();

  /**
   * Deep stubs make getUserContext() return a mock map instead of null. Repeated calls return that
   * same map, so the test can verify the calls the extension made on it.
   */
  private final HazelcastClusterManager hazelcastManagerMock = mock(HazelcastClusterManager.class, RETURNS_DEEP_STUBS);

  @Before
  public void setUpHome() {
    // Points the home directory at the per-test temporary folder before any extension is created.
    System.setProperty("mule.home", tempFolder.getRoot().getAbsolutePath());
  }

  @After
  public void cleanUpHome() {
    // Cleared so the temporary path does not leak into later tests running in the same JVM.
    System.clearProperty("mule.home");
  }

  @Test
  public void clusteringEnabled() throws Exception {
    // Static check, so no instance or initialisation is needed.
    Assert.assertTrue(HazelcastClusterCoreExtension.isClusteringEnabled());
  }

  @Test
  public void putClusterPropertiesAll() throws InitialisationException, IOException {
    // Each ticket test creates a .mule directory under the temporary home before it initialises
    // the extension.
    tempFolder.newFolder(".mule");
    HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension();
    initialiseClusterCoreExtension(clusterCoreExtension);

    // Arguments match the getters asserted below: cluster id "1", node number 2, cluster size 3,
    // node IPs, network interfaces, multicast true and TCP inbound port 8990.
    ClusteringTicket ticket = new ClusteringTicket("1", 2, 3, "127.0.0.1:5701", "interface", true, 8990);

    clusterCoreExtension.putClusteringTicket(ticket);
    ClusteringTicket resultTicket = clusterCoreExtension.getClusteringTicket();

    Assert.assertEquals("Wrong cluster Id", "1", resultTicket.getClusterId());
    Assert.assertEquals("Wrong node number", 2L, resultTicket.getNodeNumber());
    Assert.assertEquals("Wrong cluster size", 3L, resultTicket.getClusterSize());
    Assert.assertEquals("Wrong node IPs", "127.0.0.1:5701", resultTicket.getNodeIPs());
    assertThat("Wrong network interfaces", resultTicket.getConfiguredNetworkInterfaces(), is("interface"));
    Assert.assertTrue("Wrong multicast flag", resultTicket.isMulticastEnabled());
    // The port is unboxed with intValue and widened to long so it compares against 8990L.
    Assert.assertEquals("Wrong TCP inbound port", 8990L, resultTicket.getTcpInboundPort().intValue());
  }

  @Test
  public void clusterExtensionProperties() {
    HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension();

    // Only a class loader repository is set and initialise is never called. Name and licence are
    // readable at this point, and the current cluster id is still null.
    clusterCoreExtension.setClassLoaderRepository(new DefaultClassLoaderManager());

    assertThat(clusterCoreExtension.getName(), is("Mule Clustering Core Extension"));
    assertThat(clusterCoreExtension.isClusteringLicensed(), is(true));
    assertThat(clusterCoreExtension.getCurrentClusterId(), nullValue());
  }

  @Test
  public void putClusterPropertiesMulticastNotSet() throws InitialisationException, IOException {
    tempFolder.newFolder(".mule");
    HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension();
    initialiseClusterCoreExtension(clusterCoreExtension);

    // Passes an empty interfaces string, which the assertion below expects back as null rather
    // than "".
    ClusteringTicket ticket = new ClusteringTicket("1", 2, 3, "127.0.0.1", "", true, 8990);

    clusterCoreExtension.putClusteringTicket(ticket);
    ClusteringTicket resultTicket = clusterCoreExtension.getClusteringTicket();

    Assert.assertEquals("Wrong cluster Id", "1", resultTicket.getClusterId());
    Assert.assertEquals("Wrong node number", 2L, resultTicket.getNodeNumber());
    Assert.assertEquals("Wrong cluster size", 3L, resultTicket.getClusterSize());
    Assert.assertEquals("Wrong node IPs", "127.0.0.1", resultTicket.getNodeIPs());
    Assert.assertNull("Wrong network interfaces", resultTicket.getConfiguredNetworkInterfaces());
    Assert.assertTrue("Wrong multicast flag", resultTicket.isMulticastEnabled());
  }

  @Test
  public void putClusterPropertiesMulticastNoIps() throws InitialisationException, IOException {
    tempFolder.newFolder(".mule");
    HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension();
    initialiseClusterCoreExtension(clusterCoreExtension);

    // The three-argument constructor leaves node IPs and interfaces unset. The multicast flag is
    // still expected to read true.
    ClusteringTicket ticket = new ClusteringTicket("1", 2, 3);

    clusterCoreExtension.putClusteringTicket(ticket);
    ClusteringTicket resultTicket = clusterCoreExtension.getClusteringTicket();

    Assert.assertEquals("Wrong cluster Id", "1", resultTicket.getClusterId());
    Assert.assertEquals("Wrong node number", 2L, resultTicket.getNodeNumber());
    Assert.assertEquals("Wrong cluster size", 3L, resultTicket.getClusterSize());
    Assert.assertNull("Wrong node IPs", resultTicket.getNodeIPs());
    Assert.assertNull("Wrong network interfaces", resultTicket.getConfiguredNetworkInterfaces());
    Assert.assertTrue("Wrong multicast flag", resultTicket.isMulticastEnabled());
  }

  @Test
  public void putClusterPropertiesNoMulticast() throws InitialisationException, IOException {
    tempFolder.newFolder(".mule");
    HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension();
    initialiseClusterCoreExtension(clusterCoreExtension);

    // With multicast disabled the ticket carries an explicit node address, and that address must
    // come back unchanged.
    ClusteringTicket ticket = new ClusteringTicket("1", 2, 3, "127.0.0.0", "", false);

    clusterCoreExtension.putClusteringTicket(ticket);
    ClusteringTicket resultTicket = clusterCoreExtension.getClusteringTicket();

    Assert.assertEquals("Wrong cluster Id", "1", resultTicket.getClusterId());
    Assert.assertEquals("Wrong node number", 2L, resultTicket.getNodeNumber());
    Assert.assertEquals("Wrong cluster size", 3L, resultTicket.getClusterSize());
    Assert.assertEquals("Wrong node IPs", "127.0.0.0", resultTicket.getNodeIPs());
    Assert.assertNull("Wrong network interfaces", resultTicket.getConfiguredNetworkInterfaces());
    Assert.assertFalse("Wrong multicast flag", resultTicket.isMulticastEnabled());
  }

  /**
   * Multicast off with no node IPs is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void putClusterPropertiesNoMulticastNoIps() throws InitialisationException, IOException {
    tempFolder.newFolder(".mule");
    HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension();
    initialiseClusterCoreExtension(clusterCoreExtension);

    // The IllegalArgumentException comes from the ticket constructor alone; the extension is never
    // handed this ticket.
    new ClusteringTicket("1", 2, 3, "", "", false);
  }

  @Test
  public void registerMuleContextInHazelcastInstance() throws Exception {
    // Overriding the factory keeps a real Hazelcast instance from starting and routes all manager
    // calls to the shared mock.
    final HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension() {

      @Override
      protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
        return hazelcastManagerMock;
      }
    };
    initialiseClusterCoreExtension(clusterCoreExtension);

    MuleContext app1MuleContext = newMockMuleContext();
    // Both apps are created first and initialised afterwards, mirroring the deployment order. Each
    // gets its own mocked context and customization service.
    clusterCoreExtension.onArtifactCreated(APP, APP_1_NAME, app1MuleContext.getCustomizationService());

    MuleContext app2MuleContext = newMockMuleContext();
    clusterCoreExtension.onArtifactCreated(APP, APP_2_NAME, app2MuleContext.getCustomizationService());

    // The registry handed to onArtifactInitialised is looked up under "_muleRegistry" from each
    // mocked context. The verifications below expect the extension to resolve the matching
    // MuleContext from it.
    clusterCoreExtension.onArtifactInitialised(APP, APP_1_NAME, lookupObject(app1MuleContext, "_muleRegistry"));
    clusterCoreExtension.onArtifactInitialised(APP, APP_2_NAME, lookupObject(app2MuleContext, "_muleRegistry"));

    // Thanks to deep stubs this is the same mock map the extension wrote into, so verify sees its
    // put and remove calls.
    final ConcurrentMap muleContexts = hazelcastManagerMock.getUserContext();
    verify(muleContexts).put(APP_1_NAME, app1MuleContext);
    verify(muleContexts).put(APP_2_NAME, app2MuleContext);

    // Successful undeployment must drop each application's entry from the user context map.
    clusterCoreExtension.onUndeploymentSuccess(APP, APP_1_NAME);
    clusterCoreExtension.onUndeploymentSuccess(APP, APP_2_NAME);
    verify(muleContexts).remove(APP_1_NAME);
    verify(muleContexts).remove(APP_2_NAME);
  }

  @Test
  public void timeSupplierIsOverwritenInMuleContext() throws InitialisationException {
    final HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension() {

      @Override
      protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
        return hazelcastManagerMock;
      }

    };
    initialiseClusterCoreExtension(clusterCoreExtension);

    MuleContext muleContext = newMockMuleContext();
    // A real customization service replaces the mock so that the override the extension registers
    // can be read back afterwards.
    DefaultCustomizationService customizationService = new DefaultCustomizationService();
    when(muleContext.getCustomizationService()).thenReturn(customizationService);

    clusterCoreExtension.onArtifactCreated(APP, APP_1_NAME, muleContext.getCustomizationService());

    // Expects onArtifactCreated to override the "_muleTimeSupplier" service with a
    // HazelcastTimeSupplier implementation.
    assertThat(timeSupplier(customizationService), instanceOf(HazelcastTimeSupplier.class));

  }

  @Test
  public void clusterEnabled() throws InitialisationException {
    // A null manager simulates a node where clustering did not start.
    final HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension() {

      @Override
      protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
        return null;
      }

    };
    initialiseClusterCoreExtension(clusterCoreExtension);

    // With no manager, initialise still succeeds and the extension reports the cluster as not
    // enabled.
    assertThat(clusterCoreExtension.isClusterEnabled(), is(false));
  }

  @Test
  public void clusterNotEnabled() throws InitialisationException {
    final HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension() {

      @Override
      protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
        return hazelcastManagerMock;
      }
    };
    initialiseClusterCoreExtension(clusterCoreExtension);

    // Any non-null manager is enough for the extension to report the cluster as enabled.
    assertThat(clusterCoreExtension.isClusterEnabled(), is(true));
  }

  @Test
  public void registerPrimaryNodeListenerWithClusterNotEnabledDoesNotFail() throws InitialisationException {
    final HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension() {

      @Override
      protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
        return null;
      }
    };

    initialiseClusterCoreExtension(clusterCoreExtension);

    // No assertion: the test passes as long as registering a listener without a manager throws
    // nothing.
    clusterCoreExtension.registerPrimaryNodeListener(mock(PrimaryClusterNodeListener.class));
  }

  @Test
  public void registerClusterMembershipListenerWithClusterNotEnabledDoesNotFail() throws InitialisationException {
    final HazelcastClusterCoreExtension clusterCoreExtension = new HazelcastClusterCoreExtension() {

      @Override
      protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
        return null;
      }
    };

    initialiseClusterCoreExtension(clusterCoreExtension);

    // Without a manager, registering a membership listener returns null instead of failing.
    assertThat(clusterCoreExtension.registerClusterMembershipListener(mock(ClusterMembershipListener.class)), nullValue());
  }

  /**
   * Reads back the override stored under the time supplier key, unwraps it as a CustomService and
   * returns the implementation instance it holds.
   */
  private Object timeSupplier(DefaultCustomizationService customizationService) {
    return ((CustomService) customizationService.getOverriddenService("_muleTimeSupplier").get())
        .getServiceImpl().get();
  }

  private MuleContext newMockMuleContext() {
    // Starts from a context mocked with services and swaps in a plain mock customization service,
    // so onArtifactCreated can register overrides without affecting anything.
    MuleContext muleContext = MuleContextUtils.mockContextWithServices();
    CustomizationService customizationService = mock(CustomizationService.class);
    when(muleContext.getCustomizationService()).thenReturn(customizationService);

    // A real configuration holding one deep-stubbed ClusterConfigExtension. Lookups of the cluster
    // config then return stubs instead of null.
    DefaultMuleConfiguration conf = new DefaultMuleConfiguration(true);
    conf.addExtensions(asList(mock(ClusterConfigExtension.class, RETURNS_DEEP_STUBS)));
    when(muleContext.getConfiguration()).thenReturn(conf);

    return muleContext;
  }

  /**
   * The lock factory must be set before initialise, so every test that initialises goes through
   * this helper in this order.
   */
  private void initialiseClusterCoreExtension(HazelcastClusterCoreExtension clusterCoreExtension) throws InitialisationException {
    clusterCoreExtension.setServerLockFactory(new ServerLockFactory());
    clusterCoreExtension.initialise();
  }
}
