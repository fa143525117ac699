package com.garletia.mule.runtime.gw.notification;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;

/**
 * A deployment listener receives notifications about the deployment of Apis.
 */
public interface ApiDeploymentListener {

  /**
   * Empty defaults let each listener pick which deployment events to handle.
   */
  default void onApiDeploymentStart(Api api) {}

  default void onApiDeploymentSuccess(Api api) {}

  default void onApiUndeploymentStart(ApiImplementation api) {};

  default void onApiRedeploymentStart(ApiImplementation api) {}

}
