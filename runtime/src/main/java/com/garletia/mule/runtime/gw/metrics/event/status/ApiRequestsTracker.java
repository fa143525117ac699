package com.garletia.mule.runtime.gw.metrics.event.status;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to store the amount of requests received by APIs in a period of time.
 */
public class ApiRequestsTracker implements ApiDeploymentListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiRequestsTracker.class);

    /**
     * This is only the starting size of each map. Maps still grow past 1000 APIs.
     */
    private static final int INITIAL_MAP_CAPACITY = 1000;

    private ApiService apiService;
    /**
     * Volatile so that counting threads see the map swapped in by getRequestsAndReset without
     * locking.
     */
    private volatile Map<Long, AtomicLong> requestsPerApi;

    public ApiRequestsTracker(ApiService apiService) {
        this.apiService = apiService;
        this.requestsPerApi = newMap();
    }

    /**
     * @see ApiDeploymentListener#onApiDeploymentStart(Api) 
     */
    public void onApiDeploymentStart(Api api) {
        // Counting only works for APIs that have an entry here; a second deployment of the same id
        // replaces its counter with zero.
        requestsPerApi.put(api.getKey().id(), new AtomicLong());
    }

    /**
     * Add 1 request to the count of requests performed on a given API.
     * @param apiId id of the API
     * @return instance of the tracker
     */
    public ApiRequestsTracker addRequest(long apiId) {
        // Takes the same path as addRequests, so a request to an untracked id is dropped here too.
        return addRequests(apiId, 1L);
    }

    /**
     * Add the given amount of requests to the count of requests performed on a given API.
     * @param apiId id of the API
     * @param amount number of requests to add
     * @return instance of the tracker
     */
    ApiRequestsTracker addRequests(long apiId, long amount) {
        try {
            // An id with no entry makes get return null, and the resulting exception is caught
            // below, so requests to untracked APIs are dropped silently.
            requestsPerApi.get(apiId).addAndGet(amount);
        } catch (Throwable t) {
            // Logged only at trace level, so dropped counts do not appear in normal logs.
            LOGGER.trace("Suppressing unexpected error while counting tps for api {}.", apiId, t);
        }
        return this;
    }

    /**
     * Retrieve the amount of requests per API since last reset, then resets old values for all APIs
     * @return amount of requests per api
     */
    public RequestsPerApi getRequestsAndReset() {
        // Captures the current map before the swap so the returned snapshot holds every count made
        // up to that point.
        final Map<Long, AtomicLong> oldRequestsPerApi = requestsPerApi;

        // A fresh map for the next period. The old one is never cleared, because it becomes the
        // snapshot.
        Map<Long, AtomicLong> newRequestsPerApi = newMap();
        // The new map is keyed from the APIs the service reports now, so undeployed APIs stop
        // being tracked after a reset.
        apiService.getApis().forEach(api -> newRequestsPerApi.put(api.getKey().id(), new AtomicLong()));

        // Calls that already fetched the old map can still add to it after this swap, and those
        // counts go into the returned snapshot.
        requestsPerApi = newRequestsPerApi;
        // The snapshot wraps the old map itself, not a copy.
        return new RequestsPerApi(oldRequestsPerApi);
    }

    private Map<Long, AtomicLong> newMap() {
        return new ConcurrentHashMap<>(INITIAL_MAP_CAPACITY);
    }

    @Override
    public String toString() {
        // Shows only the counts of the current period.
        return requestsPerApi.toString();
    }
}
