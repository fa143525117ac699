package com.garletia.mule.runtime.gw.deployment.runnable;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;

/**
 * Poller that pushes client credentials to the tracking service, only for tracked APIs that
 * require contracts.
 */
public class ClientsRunnable extends GatewayPollerRunnable {

    /**
     * Does the fetching and pushing; this runnable only picks which APIs to pass and times the
     * run.
     */
    private final PlatformClientsRetriever retriever;

    public ClientsRunnable(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory, BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration,
                           PlatformClientsRetriever retriever) {
        super(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
        this.retriever = retriever;
    }

    /**
     * The retriever fetches the clients of every tracked API requiring contracts in one session, drops those
     * without an id and hands the rest to the tracking service.
     */
    @Override
    protected SessionMetadata execute() {
        // APIs that do not require contracts are never passed, and the retriever's session
        // metadata is what the backoff sees.
        return profiledExecution(() -> retriever.retrieve(apiTrackingService.getTrackedApisRequiringContracts()));
    }
}
