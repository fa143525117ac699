package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;

/**
 * Tracks each successfully deployed API through the {@link ApiTracker}; when tracking fails (the platform cannot be
 * reached, answers an error), it is retried under backoff until it succeeds.
 */
public class RetriableApiTracker implements ApiDeploymentListener {

  private final ApiTracker apiTracker;
  private final RunnableRetrier<ApiKey> runnableRetrier;

  public RetriableApiTracker(ApiTracker apiTracker, RunnableRetrier<ApiKey> runnableRetrier) {
    this.apiTracker = apiTracker;
    this.runnableRetrier = runnableRetrier;
  }

  @Override
  public void onApiDeploymentSuccess(Api api) {
    try {
      // Any Throwable, errors included, becomes a scheduled retry rather than reaching the caller,
      // so a failed tracking never fails the deployment.
      apiTracker.trackApi(api);
    } catch (Throwable t) {
      // The retry is keyed by the API key and reruns the same tracking call on the same Api object
      // captured here.
      runnableRetrier.scheduleRetry(api.getKey(), () -> apiTracker.trackApi(api));
    }
  }
}
