/*
 * Fetches the clients of tracked APIs from the platform and hands them to ApiTrackingService. It
 * works either in a batch through retrieve(List), using one session for all APIs, or for a single
 * API when a contracts-required event arrives. Each fetch follows the configured mode: sharded,
 * legacy, or by default sharded with a fallback to legacy. This instance remembers that fallback
 * across calls and retries sharding after an interval. Per-API failures that are Exceptions are
 * logged and skipped; other Throwables are logged and rethrown.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.exception.ForbiddenException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NormalizedExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.config.ContractsRepositoryConfiguration;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.ClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.ShardContractsUpdate;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

/**
 * Using the platform session parameter fetch the api clients and provide them to the api tracking service
 */
public class PlatformClientsRetriever implements ApiContractsListener {

    private static final String OBTAIN_CONTRACT_DESCRIPTION = "obtain contracts for API";

    /** How long to wait before retrying the sharded clients endpoint after falling back to legacy. Default: 1 hour. */
    static final long SHARDING_RETRY_INTERVAL_MILLIS = Duration.ofHours(1).toMillis();

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(PlatformClientsRetriever.class);
    private final NormalizedExceptionMessageLogger normalizedLogger = new RecoverableExceptionMessageLogger(LOGGER);
    private final ApiPlatformSessionFactory platformSessionFactory;
    private final ApiTrackingService apiTrackingService;
    private final ClientFactory clientFactory;
    /**
     * Set once at construction and fixed for this instance's lifetime; any value other than
     * SHARDED or LEGACY selects the fallback strategy.
     */
    private final ContractsRepositoryConfiguration.ClientsFetchMode fetchMode;
    /**
     * Millisecond time source for the sharding retry window; the public constructor ends up with
     * System.currentTimeMillis.
     */
    private final LongSupplier clock;
    /**
     * Shared by all APIs fetched through this instance. Once a sharded request for any API fails
     * with not found or forbidden, every API uses legacy fetch until the retry window ends. Starts
     * false, so the zero timestamp below never blocks the first sharded attempt.
     */
    private volatile boolean fellBackToLegacy = false;
    private volatile long lastShardingAttemptMillis = 0;

    public PlatformClientsRetriever(ApiPlatformSessionFactory platformSessionFactory, ApiTrackingService apiTrackingService, ClientFactory clientFactory) {
        this(platformSessionFactory, apiTrackingService, clientFactory, new ContractsRepositoryConfiguration().getClientsFetchMode());
    }

    PlatformClientsRetriever(ApiPlatformSessionFactory platformSessionFactory, ApiTrackingService apiTrackingService,
                             ClientFactory clientFactory, ContractsRepositoryConfiguration.ClientsFetchMode fetchMode) {
        this(platformSessionFactory, apiTrackingService, clientFactory, fetchMode, System::currentTimeMillis);
    }

    PlatformClientsRetriever(ApiPlatformSessionFactory platformSessionFactory, ApiTrackingService apiTrackingService,
                             ClientFactory clientFactory, ContractsRepositoryConfiguration.ClientsFetchMode fetchMode,
                             LongSupplier clock) {
        this.platformSessionFactory = platformSessionFactory;
        this.apiTrackingService = apiTrackingService;
        this.clientFactory = clientFactory;
        this.fetchMode = fetchMode;
        this.clock = clock;
    }

    /**
     * Failures while fetching the clients of an API are handled and logged; only unexpected errors are logged and
     * propagated.
     */
    public SessionMetadata retrieve(List<Api> apis) {
        // One session serves every API in the list, and its metadata is what the caller gets back;
        // an exception from create() is not caught here.
        final ApiPlatformSession platform = platformSessionFactory.create();

        // An Error from one API stops the loop, so later APIs are not fetched and no metadata is
        // returned.
        apis.forEach(api -> retrieve(platform, api));

        return platform.metadata();
    }

    @Override
    public void onContractsRequired(Api api) {
        final ApiPlatformSession platform;
        try {
            // Failure to open a session is only logged as a warning; the event is dropped with no
            // retry.
            platform = platformSessionFactory.create();
        } catch (Throwable e) {
            normalizedLogger.warn(OBTAIN_CONTRACT_DESCRIPTION, api, e);
            return;
        }
        try {
            retrieve(platform, api);
        } catch (Throwable e) {
            // it is already logged we don't want to throw the exception
        }
    }

    protected void retrieve(ApiPlatformSession platform, Api api) {
        LOGGER.debug("Fetching clients for {}", api);
        try {
            TrackingInfo trackingInfo = api.getTrackingInfo();

            fetch(platform, trackingInfo, api);

        } catch (Exception e) {
            // Exceptions are logged per API without stopping the caller. This includes platform
            // errors and unchecked ones, such as the NullPointerException a null fetch mode raises
            // in the switch.
            normalizedLogger.warn(OBTAIN_CONTRACT_DESCRIPTION, api, e);
        } catch (Throwable e) {
            // Reached only by Errors and other non-Exception throwables. These can be rethrown
            // without a throws clause because Exception is already caught above.
            LOGGER.error(String.format("Unexpected error occurred while retrieving clients for API %s. %s", api,
                    ExceptionDescriptor.errorMessage(e)), e);
            // Unexpected errors are propagated to the caller
            throw e;
        }
    }

    private void fetch(ApiPlatformSession platform, TrackingInfo trackingInfo, Api api) {
        switch (fetchMode) {
            case SHARDED:
                shardedFetch(platform, trackingInfo, api);
                break;
            case LEGACY:
                legacyFetch(platform, trackingInfo, api);
                break;
            default:
                fallbackFetch(platform, trackingInfo, api);
                break;
        }
    }

    private void fallbackFetch(ApiPlatformSession platform, TrackingInfo trackingInfo, Api api) {
        // While the retry window is open, legacy is used and no sharded request is made. Example:
        // a sharded 404 at t=1000 ms sets the flag; calls up to t=3,600,999 go legacy, and the
        // call at t=3,601,000 tries sharding again.
        if (fellBackToLegacy && !shouldRetrySharding()) {
            legacyFetch(platform, trackingInfo, api);
            return;
        }
        try {
            // Stamped before the request, so a retry that fails again restarts the one-hour
            // window. Any other exception from shardedFetch still leaves the new timestamp.
            lastShardingAttemptMillis = clock.getAsLong();
            shardedFetch(platform, trackingInfo, api);
            if (fellBackToLegacy) {
                LOGGER.info("Sharded clients endpoint available again, migrating back to sharded fetch");
                fellBackToLegacy = false;
            }
        } catch (NotFoundException | ForbiddenException e) {
            // Only not found and forbidden trigger the fallback; other exceptions propagate to
            // retrieve without changing the flag. The info line is logged only on the transition,
            // not on each failed retry.
            if (!fellBackToLegacy) {
                LOGGER.info("Sharded clients endpoint returned {}, falling back to legacy fetch", ((HttpResponseException) e).statusCode());
                fellBackToLegacy = true;
            }
            // The same API is still served by legacy in this call, so falling back does not skip a
            // poll.
            legacyFetch(platform, trackingInfo, api);
        }
    }

    private boolean shouldRetrySharding() {
        // True once at least SHARDING_RETRY_INTERVAL_MILLIS has elapsed since the last sharded
        // attempt. A clock that moves backwards keeps the difference small or negative and delays
        // the retry.
        return clock.getAsLong() - lastShardingAttemptMillis >= SHARDING_RETRY_INTERVAL_MILLIS;
    }

    private void shardedFetch(ApiPlatformSession platform, TrackingInfo trackingInfo, Api api) {
        // The local contract checksums and entity tag go with the request; the tracking service is
        // called only when the returned update reports updates.
        Map<String, String> localChecksums = api.getContracts().checksums();

        ShardContractsUpdate update = platform.getApiClientsWithSharding(
                trackingInfo.getOrganizationId(),
                trackingInfo.getEnvironmentId(),
                trackingInfo.getId(),
                trackingInfo.getContractsEntityTag(),
                localChecksums);

        if (update.hasUpdates()) {
            apiTrackingService.clientsPolling(api.getKey(), update);
        }
    }

    private void legacyFetch(ApiPlatformSession platform, TrackingInfo trackingInfo, Api api) {
        ApiClientsResponse apiClientsResponse = platform.getApiClients(
                trackingInfo.getOrganizationId(),
                trackingInfo.getEnvironmentId(),
                trackingInfo.getId(),
                trackingInfo.getContractsEntityTag()
        );

        // When updates are reported, every client with an id becomes a LightweightContract. The
        // full list goes to the tracking service with the response's entity tag, and if every id
        // is null an empty list is still sent.
        if (apiClientsResponse.hasUpdates()) {
            List<LightweightContract> contracts = new ArrayList<>();
            for (ApiClientDto client : apiClientsResponse.getClients()) {
                if (client.getId() == null) {
                    LOGGER.trace("Null clientId found for client, dropping contract");
                    continue;
                }
                // A null or blank secret is only logged; the contract is kept and the secret is
                // passed to clientFactory as it is.
                if (client.getSecret() == null || client.getSecret().isBlank()) {
                    LOGGER.debug("Contract with null or empty clientSecret found for clientId: {}. Accepting contract", client.getId());
                }
                Integer sla = parseSlaTierId(client);
                contracts.add(new LightweightContract(
                        clientFactory.create(client.getId(), client.getSecret(), client.getName()),
                        sla
                ));
            }

            LOGGER.debug("Retrieved {} clients for {}", contracts.size(), api);
            apiTrackingService.clientsPolling(api.getKey(), contracts, apiClientsResponse.getContractsEntityTag());
        }
    }

    private Integer parseSlaTierId(ApiClientDto client) {
        try {
            // An absent tier yields 0. A NumberFormatException from getSlaTierId also yields 0,
            // with a warning, so one unparsable tier never drops the whole list.
            return client.getSlaTierId().orElse(0);
        } catch (NumberFormatException e) {
            LOGGER.warn("Cannot parse slaTierId for client '{}', defaulting to 0", client.getId());
            return 0;
        }
    }
}
