package com.garletia.mule.runtime.module.cluster.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.core.api.util.license.MuleLicenseException;
import com.garletia.mule.runtime.module.cluster.api.ClusteringTicket;
import com.garletia.mule.runtime.module.cluster.internal.boot.ClusterSupportAgent;
import com.hazelcast.core.Hazelcast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.internal.config.ClusterConfiguration;
import org.mule.runtime.core.privileged.registry.LegacyRegistryUtils;
import org.mule.runtime.module.boot.internal.MuleContainer;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

/**
 * The program's start launches the cluster core extension, which starts a node from the cluster ticket file or
 * the system properties; nodes join one cluster and exactly one of them is primary.
 */
public class ClusterStartTestCase {

  @TempDir
  File muleBase;

  private ClusterNodes nodes;

  @AfterEach
  public void tearDown() {
    System.clearProperty("mule.base");
    if (nodes != null) {
      nodes.disposeAll();
    }
  }

  private void writeTicket(ClusterNodes nodes, int nodeNumber) throws Exception {
    Files.createDirectories(new File(muleBase, ".mule").toPath());
    System.setProperty("mule.base", muleBase.getAbsolutePath());
    Properties settings = nodes.settings(nodeNumber);
    new HazelcastClusterCoreExtension()
        .putClusteringTicket(new ClusteringTicket(nodes.getClusterId(), nodeNumber, 2, settings.getProperty("mule.cluster.nodes"),
                                                  "127.0.0.1", false, nodes.getPort(nodeNumber)));
  }

  @Test
  public void startLaunchesTheExtensionWhichRefusesWithoutClusterLicense() throws Exception {
    nodes = new ClusterNodes(1);
    writeTicket(nodes, 1);
    MuleContainer container = new MuleContainer(muleBase, muleBase);

    Exception e = assertThrows(InitialisationException.class, container::start);

    assertThat(container.getCoreExtensions().stream().map(Object::getClass).collect(Collectors.toList()),
               hasItem(HazelcastClusterCoreExtension.class));
    HazelcastClusterCoreExtension extension = (HazelcastClusterCoreExtension) container.getCoreExtensions().stream()
        .filter(HazelcastClusterCoreExtension.class::isInstance).findFirst().get();
    assertThat(e.getCause().getCause(), instanceOf(MuleLicenseException.class));
    assertThat(extension.isClusteringLicensed(), is(false));
    assertThat(extension.isClusterEnabled(), is(false));
    // The node started from the ticket was shut down again.
    assertThat(Hazelcast.getAllHazelcastInstances(), is(empty()));
  }

  @Test
  public void nodesFromTicketAndSystemPropertiesJoinWithOnePrimary() throws Exception {
    nodes = new ClusterNodes(2);
    writeTicket(nodes, 1);
    HazelcastClusterManager first = HazelcastClusterManager.create(new DefaultClassLoaderManager(), null);
    first.initialise();
    nodes.add(first);
    System.clearProperty("mule.base");
    AtomicInteger secondNotifications = new AtomicInteger();
    HazelcastClusterManager second = nodes.start(2);
    second.registerPrimaryNodeListener(secondNotifications::incrementAndGet);
    // The support agent the extension gives each app, as the host injects and initialises it.
    ClusterServicesTestCase.App app = new ClusterServicesTestCase.App(second);
    ClusterSupportAgent agent = app.service("_muleClusterSupportAgent");
    List<Notification> notifications = new CopyOnWriteArrayList<>();
    ClusterServicesTestCase.inject(agent, "muleContext", app.muleContext);
    ClusterServicesTestCase.inject(agent, "notificationDispatcher", (NotificationDispatcher) notifications::add);
    ClusterServicesTestCase.inject(agent, "hazelcastManager", Optional.of(second));
    agent.initialise();

    nodes.awaitSize(2);
    assertThat(first.getClusterId(), is(nodes.getClusterId()));
    assertThat(second.getClusterId(), is(nodes.getClusterId()));
    ClusterNodes.awaitTrue(() -> first.isPrimaryPollingInstance() || second.isPrimaryPollingInstance());
    Thread.sleep(1000);
    assertThat(first.isPrimaryPollingInstance() != second.isPrimaryPollingInstance(), is(true));
    assertThat(first.isPrimaryPollingInstance(), is(true));
    ClusterConfiguration clusterConfiguration = LegacyRegistryUtils.lookupObject(app.muleContext, "_muleClusterConfiguration");
    assertThat(clusterConfiguration.getClusterNodeId(), is(2));
    assertThat(app.muleContext.getSchedulerController().isPrimarySchedulingInstance(), is(false));

    // When the primary leaves, the other node takes over and its listeners are told.
    first.dispose();
    ClusterNodes.awaitTrue(second::isPrimaryPollingInstance);
    assertThat(secondNotifications.get(), is(1));
    assertThat(app.muleContext.getSchedulerController().isPrimarySchedulingInstance(), is(true));
    assertThat(notifications.get(0).getAction().getActionId(), is(1701));
  }
}
