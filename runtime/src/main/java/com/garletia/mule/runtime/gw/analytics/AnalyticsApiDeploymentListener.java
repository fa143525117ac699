package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells, per deployed API, that its requests are reported to analytics (while the API is tracked),
 * and when an API's reporting ends.
 */
public class AnalyticsApiDeploymentListener implements ApiDeploymentListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsApiDeploymentListener.class);

  @Override
  public void onApiDeploymentSuccess(Api api) {
    // This is logged for every successful deployment. Whether the API is tracked is checked per
    // request, when an event starts.
    LOGGER.info("Analytics events of API {} are collected while it is tracked", api.getKey());
  }

  @Override
  public void onApiUndeploymentStart(ApiImplementation api) {
    // Undeployment has only an implementation, so the API key is logged together with its artifact
    // name.
    LOGGER.debug("Analytics events of API {} in {} are no longer collected", api.getApiKey(), api.getArtifactName());
  }
}
