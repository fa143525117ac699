package com.garletia.mule.runtime.gw.deployment.platform.interaction;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientProvider;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.ApisPollerPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.DisabledApisPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.GatewayApisPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.ClientsPlatformInteractionLifecycleAdapter;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.DisabledClientsPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.GatewayClientsPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.DisabledKeepAlivePlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.GatewayKeepAlivePoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.KeepAlivePollerPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTracker;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.RetriableApiTracker;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;

/**
 * Builds the gateway's interactions with the platform. In offline mode there are none. Otherwise each starts when
 * the platform client connects (they are its connection listeners, in this order): the APIs (tracking of the deployed
 * APIs, retried under backoff, and on the primary node the APIs poller), the clients poller, and on the primary node
 * the keep-alive poller.
 */
public class PlatformInteractionServicesLifecycleFactory {

  /**
   * primaryNode is only the starting role; a later promotion reaches the pollers through
   * primaryNode() on the returned lifecycle. Outside offline mode, every call adds three more
   * connection listeners to the client provider and one contracts listener to the API service.
   */
  public PlatformInteractionServicesLifecycle create(ApiService apiService, ApiTrackingService apiTrackingService,
                                                     PolicyDeploymentTracker policyDeploymentTracker,
                                                     ApiPlatformClientProvider clientProvider,
                                                     BackoffSchedulerFactory schedulerFactory,
                                                     BackoffConfigurationSupplier backoffConfigurationSupplier,
                                                     BackoffRunnableRetrierFactory backoffRunnableRetrierFactory,
                                                     boolean primaryNode) {
    // A new configuration is read on every call. The pollers keep it and read their poll
    // frequencies from it when they schedule.
    GatewayConfiguration configuration = new GatewayConfiguration();
    if (configuration.platformClient().isOfflineModeEnabled()) {
      // In offline mode no session, tracker or poller is built, and nothing is registered with the
      // client provider or the API service.
      return new PlatformInteractionServicesLifecycle(new DisabledApisPlatformInteractionLifecycle(),
                                                      new DisabledClientsPlatformInteractionLifecycle(),
                                                      new DisabledKeepAlivePlatformInteractionLifecycle());
    }
    // This one session factory is shared by the tracker, all three pollers and the clients
    // retriever.
    ApiPlatformSessionFactory sessionFactory =
        new ApiPlatformSessionFactory(clientProvider.getClient(), new DefaultClientFactory());

    RetriableApiTracker apiTracker = new RetriableApiTracker(new ApiTracker(apiTrackingService, sessionFactory),
                                                             backoffRunnableRetrierFactory.apiTrackerRetrier());
    ApisPollerPlatformInteractionLifecycle apis =
        new ApisPollerPlatformInteractionLifecycle(new GatewayApisPoller(configuration, apiTrackingService, sessionFactory,
                                                                         schedulerFactory, backoffConfigurationSupplier),
                                                   primaryNode, apiService, apiTracker);

    PlatformClientsRetriever retriever =
        new PlatformClientsRetriever(sessionFactory, apiTrackingService, new DefaultClientFactory());
    // Besides serving the poller, the retriever fetches contracts on demand whenever the API
    // service asks for them.
    apiService.addApiContractsListener(retriever);
    // The clients poller uses the plain poller lifecycle, not the primary node one, so it runs on
    // every node once the client connects.
    ClientsPlatformInteractionLifecycleAdapter clients = new ClientsPlatformInteractionLifecycleAdapter(
        new PollerPlatformInteractionLifecycle(new GatewayClientsPoller(configuration, apiTrackingService, sessionFactory,
                                                                        schedulerFactory, backoffConfigurationSupplier,
                                                                        retriever)));

    KeepAlivePollerPlatformInteractionLifecycle keepAlive = new KeepAlivePollerPlatformInteractionLifecycle(
        new GatewayKeepAlivePoller(configuration, apiTrackingService, policyDeploymentTracker, sessionFactory,
                                   schedulerFactory, backoffConfigurationSupplier),
        primaryNode);

    // These three are the same objects returned below, so dispose() reaches every lifecycle
    // registered here.
    clientProvider.addConnectionListener(apis);
    clientProvider.addConnectionListener(clients);
    clientProvider.addConnectionListener(keepAlive);
    return new PlatformInteractionServicesLifecycle(apis, clients, keepAlive);
  }
}
