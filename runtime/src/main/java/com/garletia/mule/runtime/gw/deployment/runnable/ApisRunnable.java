/*
 * Polls the platform for every API the tracking service currently tracks and feeds any changed
 * tracking info, policy set and SLAs back into that service. execute runs inside the inherited
 * profiledExecution, opens one platform session for the whole pass, and returns that session's
 * metadata. getApi turns each lookup into an Optional: a not-found reply untracks the API, other
 * exceptions are logged and give empty, and non-Exception throwables are logged and rethrown.
 */
package com.garletia.mule.runtime.gw.deployment.runnable;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.exception.NormalizedExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Runnable which executes periodically and gives the SLA and Tracking details of the APIs deployed in the platform
 */

public class ApisRunnable extends GatewayPollerRunnable {

    private static final String GET_API_DESCRIPTION = "retrieve API information for API";
    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApisRunnable.class);

    private final NormalizedExceptionMessageLogger normalizedLogger = new RecoverableExceptionMessageLogger(LOGGER);

    public ApisRunnable(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory, BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
        super(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
    }

    protected SessionMetadata execute() {

        return profiledExecution(() -> {

            LOGGER.debug("Collecting sources across all applications");

            // One session serves every lookup in this pass, so the metadata returned at the end
            // reflects all of them.
            final ApiPlatformSession platform = platformSessionFactory.create();

            apiTrackingService.getTrackedApis().forEach(api -> {

                LOGGER.debug("Fetching policies for {}", api);

                try {
                    // An empty Optional (null response, not found, or a logged failure) skips the
                    // update for this API.
                    getApi(api, platform).ifPresent(apiResponse ->
                    {
                        // Responses without updates leave the tracked state as it is, so only
                        // changes reach apiTracked.
                        if (apiResponse.hasUpdates()) {
                            LOGGER.debug("Retrieved {} policies for API {}", apiResponse.countPolicies(), api);
                            apiTrackingService.apiTracked(api.getKey(), apiResponse.getTrackingInfo(), apiResponse.getPolicySet(), apiResponse.getSlas());
                        }
                    });
                } catch (Exception e) {
                    // This catch is per API, so one failing API is logged and the loop carries on
                    // with the rest.
                    LOGGER.error("Unexpected error occurred. {}", ExceptionDescriptor.errorMessage(e));
                }
            });

            return platform.metadata();

        });
    }

    private Optional<ApiResponse> getApi(Api api, ApiPlatformSession platform) {
        try {
            // A null response becomes an empty Optional instead of failing later.
            return Optional.ofNullable(platform.getApi(api));
        } catch (NotFoundException nfe) {
            // Not found removes the API from tracking, so later passes no longer query it; the
            // method then returns empty.
            apiTrackingService.apiUntracked(api.getKey());
        } catch (Exception e) {
            normalizedLogger.warn(GET_API_DESCRIPTION, api, e);
        } catch (Throwable e) {
            // Only throwables that are not Exceptions, such as Errors, reach here; they are
            // rethrown and escape the per-API catch in execute, ending the pass.
            LOGGER.error(String.format("Unexpected error occurred retrieving API %s. %s", api, ExceptionDescriptor.errorMessage(e)), e);
            throw e;
        }
        return Optional.empty();
    }
}
