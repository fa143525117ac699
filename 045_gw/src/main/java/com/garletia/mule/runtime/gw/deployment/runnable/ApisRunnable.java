/*
 * Polls the platform for every API the tracking service currently tracks and feeds back updated
 * policies and SLAs. Each run of execute opens one platform session and asks it for each tracked
 * API in turn. It calls apiTracked only when the response reports updates, and returns the
 * session's metadata to the poller base class, which holds the backoff barrier and configuration.
 * A NotFoundException untracks the API, while other failures are logged per API so the loop
 * carries on.
 */
package com.garletia.mule.runtime.gw.deployment.runnable;

import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.exception.UnauthorizedException;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.Optional;

import org.slf4j.Logger;

public class ApisRunnable extends GatewayPollerRunnable {

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApisRunnable.class);

    public ApisRunnable(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory, BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
        super(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
    }

    @Override
    protected SessionMetadata execute() {
        return profiledExecution(() -> {
            LOGGER.debug("Collecting sources across all applications");
            // One session serves every API in this run, and the metadata returned at the end comes
            // from that same session.
            ApiPlatformSession platform = platformSessionFactory.create();

            apiTrackingService.getTrackedApis().forEach(api -> {
                LOGGER.debug("Fetching policies for {}", api);
                  // getApi already catches its own exceptions, so this catch covers failures in
                  // the response accessors or in apiTracked and keeps forEach going for the
                  // remaining APIs.
                  try {
                      getApi(api, platform)
                          .ifPresent(apiResponse -> {
                              // An empty Optional or a response without updates leaves the
                              // tracking service untouched for this API.
                              if(apiResponse.hasUpdates()) {
                                  LOGGER.debug("Retrieved {} policies for API {}", apiResponse.countPolicies(), api);
                                  apiTrackingService.apiTracked(api.getKey(), apiResponse.getTrackingInfo(), apiResponse.getPolicySet(), apiResponse.getSlas());
                              }
                          });
                  }catch (Exception e){
                      LOGGER.error("Unexpected error occurred. {}", ExceptionDescriptor.errorMessage(e));
                  }
            });
            return platform.metadata();
        });
    }

    private Optional<ApiResponse> getApi(Api api, ApiPlatformSession platform) {
            try {
                // A null response becomes empty, the same result as the error paths below.
                return Optional.ofNullable(platform.getApi(api));
            } catch (NotFoundException nfe) {
                // The platform no longer knows this API, so it stops being tracked; the method
                // still returns empty.
                apiTrackingService.apiUntracked(api.getKey());
            } catch (UnauthorizedException e) {
                LOGGER.error("Cannot get authorization to retrieve API information. {}", ExceptionDescriptor.errorMessage(e));
            } catch (IncompatibleApiException e) {
                LOGGER.error("There was an error trying to track API. {}", ExceptionDescriptor.errorMessage(e));
            } catch (HttpResponseException e) {
                LOGGER.error("There was an error retrieving API {}. {} Server status: {}",
                        api, ExceptionDescriptor.errorMessage(e), e.statusCode());
            } catch (Exception e) {
                LOGGER.error("Unexpected error occurred retrieving policies. {}", ExceptionDescriptor.errorMessage(e));
            }
        // Reached only after one of the exceptions above was caught.
        return Optional.empty();
    }

}
