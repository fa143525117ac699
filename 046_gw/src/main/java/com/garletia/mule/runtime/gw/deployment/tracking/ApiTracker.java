/*
 * Fetches a deployed API's data from the platform through a new session and records the outcome in
 * the tracking service. The listener entry point calls the tracking step and turns its wrapped
 * failure into a retry scheduled under the API's key. A not-found response marks the API
 * untracked, an incompatible one is only logged, and any other exception marks tracking failed
 * before being rethrown. Disposing the tracker disposes the retrier.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;

/**
 * Attempt to track an API when its deployment succeeds. If the API is not found or is incompatible, it is not retried;
 * any other unexpected error schedules a retry through the {@link RunnableRetrier}.
 */
public class ApiTracker implements ApiDeploymentListener, Disposable {

  public final static String RETRY_NAME = "agw-api-tracking-retry";
  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiTracker.class);

  private final ApiTrackingService apiTrackingService;
  private final ApiPlatformSessionFactory platformSessionFactory;
  private final RunnableRetrier<ApiKey> runnableRetrier;

  public ApiTracker(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory,
                    RunnableRetrier<ApiKey> runnableRetrier) {
    this.apiTrackingService = apiTrackingService;
    this.platformSessionFactory = platformSessionFactory;
    this.runnableRetrier = runnableRetrier;
  }

  /**
   * Only this entry point converts a failure into a scheduled retry; direct callers of trackApi
   * receive the ApiTrackingFailedException themselves.
   */
  public void onApiDeploymentSuccess(Api api) {
    try {
      trackApi(api);
    } catch (ApiTrackingFailedException e) {
      scheduleRetry(api);
    }
  }

  public void trackApi(Api api) {
    // Offline APIs return before any platform call and leave the tracking service untouched, so
    // they are never retried.
    if (api.isOffline()) {
      LOGGER.debug("Tracking skipped for offline API {}", api.getKey());
      return;
    }
    ApiImplementation implementation = api.getImplementation();
    try {
      LOGGER.debug("Tracking API {}", implementation.getApiKey());
      // A new session is created on every attempt, including each retry.
      ApiResponse apiResponse = platformSessionFactory.create().getApi(implementation.getApiKey());
      apiTrackingService.apiTracked(implementation.getApiKey(), apiResponse.getTrackingInfo(), apiResponse.getPolicySet(),
                                    apiResponse.getSlas());
      LOGGER.debug("API {} successfully tracked. API name is {} and version is {} ", implementation
          .getApiKey(), apiResponse.getTrackingInfo().getInstanceName(), apiResponse.getTrackingInfo().getVersion());

    } catch (NotFoundException e) {
      LOGGER.warn("API with ID {} does not exist in API Platform for the current organization.",
                  implementation.getApiKey().id());
      // Handled without rethrowing, so a missing API is marked untracked and not retried.
      apiTrackingService.apiUntracked(implementation.getApiKey());
    } catch (IncompatibleApiException e) {
      // Nothing is recorded in the tracking service here; the API keeps whatever tracking state it
      // had.
      LOGGER.error("There was an error trying to track API {}. {}", implementation.getApiKey().id(),
                   ExceptionDescriptor.errorMessage(e));
    } catch (Exception e) {
      LOGGER.error("Unexpected error occurred trying to track API {}. {}",
                   implementation.getApiKey().id(), ExceptionDescriptor.errorMessage(e));
      // The failure is recorded before the throw, so the service reflects it while the caller
      // schedules the retry.
      apiTrackingService.apiTrackingFailed(implementation.getApiKey());

      throw new ApiTrackingFailedException(e);
    }
  }

  private void scheduleRetry(Api api) {
    // The retry runs trackApi directly, so a failed retry throws into the retrier instead of
    // passing through onApiDeploymentSuccess again.
    runnableRetrier.scheduleRetry(api.getKey(), () -> trackApi(api));
  }

  @Override
  public void dispose() {
    runnableRetrier.dispose();
  }
}
