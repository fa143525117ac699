package com.garletia.mule.runtime.gw.deployment.runnable;

import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.adapter.ClientDtoAdapter;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.UnauthorizedException;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Poller that pushes client credentials to the tracking service, only for tracked APIs that
 * require contracts.
 */
public class ClientsRunnable extends GatewayPollerRunnable {

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ClientsRunnable.class);

    public ClientsRunnable(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory, BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
        super(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
    }

    @Override
    protected SessionMetadata execute() {
        return profiledExecution(() -> {

            LOGGER.debug("Collecting clients across all APIS");

            ApiPlatformSession platform = platformSessionFactory.create();

            // Each API has its own try, so one failure does not skip the others. After a failure,
            // clientsPolling is not called for that API in this sweep.
            apiTrackingService.getTrackedApisRequiringContracts().forEach(api -> {
                LOGGER.debug("Fetching clients for {}", api);
                try {
                    // Organization and environment come from the API's tracking info. If that info
                    // is null, the exception is caught below as unexpected.
                    List<ClientDtoAdapter> clients = platform.getApiClients(api.getTrackingInfo().getOrganizationId(), api.getTrackingInfo().getEnvironmentId(), api.getKey().id())
                            .stream()
                            .map(ClientDtoAdapter::new)
                            .filter(this::withNullIdOrSecret)
                            .collect(Collectors.toList());
                    LOGGER.debug("Retrieved {} clients for {}", clients.size(), api);
                    // The list is passed on even when empty, so an API with no usable clients
                    // receives an empty list.
                    apiTrackingService.clientsPolling(api.getKey(), clients);
                } catch (UnauthorizedException e) {
                    LOGGER.error("Cannot get authorization to retrieve API information. {}", ExceptionDescriptor.errorMessage(e));
                } catch (HttpResponseException e) {
                    LOGGER.error("There was an error retrieving contracts for API {}. {} Server status: {}",
                            api, ExceptionDescriptor.errorMessage(e), e.statusCode());
                } catch (Exception e) {
                    LOGGER.error("Unexpected error occurred. {}", ExceptionDescriptor.errorMessage(e));
                }
            });
            return platform.metadata();
        });
    }

    /**
     * True only when both id and secret are non-null. The id is checked first, so a client missing
     * both logs only the id message.
     */
    private boolean withNullIdOrSecret(ClientDtoAdapter client) {
        if (client.id() == null) {
            LOGGER.trace("Null clientId found for client");
            return false;
        }
        if (client.secret() == null) {
            LOGGER.trace("Null secret found for clientId");
            return false;
        }
        return true;
    }
}
