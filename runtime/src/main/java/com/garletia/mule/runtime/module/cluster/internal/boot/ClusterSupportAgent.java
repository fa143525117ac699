/*
 * Connects a Mule context to the cluster when a cluster manager is injected. initialise registers
 * a polling controller and a cluster configuration in the registry. It also makes the context's
 * scheduler controller defer to the manager's primary-polling check. Finally, it registers a
 * listener that forwards primary-node changes through the notification dispatcher, and dispose
 * unregisters that listener. When no manager is present, initialise only marks itself done, and
 * start and stop do nothing.
 */
package com.garletia.mule.runtime.module.cluster.internal.boot;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.boot.notification.MuleContextPrimaryClusterNodeListener;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.config.ClusterConfiguration;
import org.mule.runtime.core.internal.connector.SchedulerController;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.privileged.registry.LegacyRegistryUtils;
import org.mule.runtime.core.privileged.registry.RegistrationException;

/**
 * Registers the primary cluster node listener, as well as some global artifact objects as singletons in the registry.
 *
 */
public class ClusterSupportAgent implements Lifecycle {

  @Inject
  private MuleContext muleContext;

  @Inject
  private NotificationDispatcher notificationDispatcher;

  @Inject
  @Named("_muleClusterManager")
  private Optional<HazelcastClusterManager> hazelcastManager;

  private MuleContextPrimaryClusterNodeListener primaryClusterNodeListener;

  /**
   * Guards initialise so that repeated calls register nothing twice. It is set only after the
   * manager branch succeeds, so a failed attempt can be retried.
   */
  private boolean initialized = false;

  @Override
  public synchronized void initialise() throws InitialisationException {
    if (!initialized) {
      try {
        hazelcastManager.ifPresent(manager -> {
          try {
            registerSpace(manager);
          } catch (RegistrationException e) {
            // The lambda cannot throw checked exceptions, so the registration failure is wrapped
            // here. The outer catch then rewraps it as an InitialisationException.
            throw new MuleRuntimeException(e);
          }

          ((DefaultMuleContext) muleContext).setSchedulerController(manager::isPrimaryPollingInstance);

          primaryClusterNodeListener = new MuleContextPrimaryClusterNodeListener(notificationDispatcher);
          manager.registerPrimaryNodeListener(primaryClusterNodeListener);
        });

        initialized = true;
      } catch (Exception e) {
        throw new InitialisationException(e, this);
      }
    }
  }

  @Override
  public void start() throws MuleException {}

  @Override
  public void stop() throws MuleException {}

  /**
   * Both registered objects consult the manager at call time. The polling controller asks
   * isPrimaryPollingInstance on every call, so it follows changes of the primary node.
   */
  protected void registerSpace(HazelcastClusterManager manager) throws RegistrationException {
    LegacyRegistryUtils.registerObject(muleContext, "_mulePollingController",
                                       (SchedulerController) manager::isPrimaryPollingInstance);

    LegacyRegistryUtils.registerObject(muleContext, "_muleClusterConfiguration", new ClusterConfiguration() {

      private String clusterId;
      private Integer clusterNodeId;

      @Override
      public String getClusterId() {
        // The cluster id and node id are fetched lazily on first use and then cached. A null
        // cluster id is not cached, so it is fetched again on the next call.
        if (this.clusterId == null) {
          this.clusterId = manager.getClusterId();
        }
        return this.clusterId;
      }

      @Override
      public int getClusterNodeId() {
        if (this.clusterNodeId == null) {
          this.clusterNodeId = Integer.valueOf(manager.getClusterNodeId());
        }
        return this.clusterNodeId;
      }
    });
  }

  @Override
  public synchronized void dispose() {
    // Unregisters the same listener instance that initialise created and registered.
    hazelcastManager.ifPresent(manager -> manager.unregisterPrimaryNodeListener(primaryClusterNodeListener));
  }
}
