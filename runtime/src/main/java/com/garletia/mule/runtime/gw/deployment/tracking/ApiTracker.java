/*
 * Keeps the gateway's view of each deployed API in step with the API platform. When a deployment
 * succeeds, an online API is looked up by its implementation key through a new platform session.
 * The returned tracking info, policy set and SLAs are then handed to ApiTrackingService. The
 * outcome decides the next service call: not-found untracks the API, an incompatible API is only
 * logged, and any other failure marks tracking as failed and is rethrown.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.NonRecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.NormalizedExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.function.Function;

import org.slf4j.Logger;

public class ApiTracker implements ApiDeploymentListener {
    
    private static final String TRACK_API_DESCRIPTION = "retrieve API information for API";
        
    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiTracker.class);
    
    private final NormalizedExceptionMessageLogger normalizedLogger;

    private final ApiTrackingService apiTrackingService;
    private final ApiPlatformSessionFactory platformSessionFactory;
    
    public ApiTracker(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory) {
        // Defaults to the non-recoverable message logger; the other constructor lets a caller
        // choose how the class logger is wrapped.
        this(apiTrackingService, platformSessionFactory, NonRecoverableExceptionMessageLogger::new);
    }

    public ApiTracker(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory, Function<Logger, NormalizedExceptionMessageLogger> loggerSupplier) {
        this.apiTrackingService = apiTrackingService;
        this.platformSessionFactory = platformSessionFactory;
        // The factory is applied once here, so every unexpected failure in trackApi goes through
        // the same wrapped LOGGER.
        this.normalizedLogger = loggerSupplier.apply(LOGGER);
    }
    
    @Override
    public void onApiDeploymentSuccess(Api api) {
        trackApi(api);
    }

    protected void trackApi(Api api) {
        // Offline APIs never reach the platform, so none of the service callbacks run for them.
        if (api.isOffline()) {
            LOGGER.debug("Tracking skipped for offline API {}", api.getKey());
            return;
        }
        ApiImplementation implementation = api.getImplementation();
        try{
            LOGGER.debug("Tracking API {}", implementation.getApiKey());
            // A new session is created on every tracking attempt rather than kept in a field.
            ApiResponse apiResponse = platformSessionFactory.create().getApi(implementation.getApiKey());
            this.apiTrackingService.apiTracked(implementation.getApiKey(),
                                               apiResponse.getTrackingInfo(),
                                               apiResponse.getPolicySet(),
                                               apiResponse.getSlas());
            LOGGER.debug("API {} successfully tracked. API name is {} and version is {} ",implementation.getApiKey(),apiResponse.getTrackingInfo().getInstanceName(), apiResponse.getTrackingInfo().getVersion());
        }catch (NotFoundException e) {
            LOGGER.warn("API with ID {} does not exist in API Platform for the current organization.", implementation.getApiKey().id());
            // The platform no longer knows this API, so the service decides whether its policies
            // are removed or kept.
            this.apiTrackingService.apiUntracked(implementation.getApiKey());
        }catch (IncompatibleApiException e) {
            // No service call here: the API's tracking state is left as it was.
            LOGGER.error("There was an error trying to track API {}. {}",implementation.getApiKey().id(), ExceptionDescriptor.errorMessage(e));
        }catch (Throwable t){
            normalizedLogger.error(TRACK_API_DESCRIPTION, implementation.getApiKey().id(), t);
            this.apiTrackingService.apiTrackingFailed(implementation.getApiKey());
            // Tracking is marked failed before the exception leaves this method, so the failed
            // state is recorded whatever the caller does with it.
            throw t;
        }
    }
}
