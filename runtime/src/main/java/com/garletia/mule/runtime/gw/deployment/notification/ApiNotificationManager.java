/*
 * Delivers API deployment, undeployment and redeployment events to registered
 * ApiDeploymentListener instances. Each public notify method wraps the matching listener callback
 * in a Consumer and hands it to one shared dispatch loop over the listener list. Registration and
 * dispatch can interleave because the list is copy-on-write.
 */
package com.garletia.mule.runtime.gw.deployment.notification;

import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Responsible to notify lifecycle events of apis to a set of listeners
 */
public class ApiNotificationManager {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiNotificationManager.class);

  /**
   * Copy-on-write, so each notification walks a snapshot: listeners added or removed during a
   * dispatch take effect from the next one. Adding the same listener twice makes it receive every
   * event twice, and one removal drops only one occurrence.
   */
  private List<ApiDeploymentListener> apiDeploymentListeners = new CopyOnWriteArrayList<>();

  public void notifyApiDeploymentStart(Api api) {
    notify(deploymentStart(api), "API Deployment start");
  }

  public void notifyApiDeploymentSuccess(Api api) {
    notify(deploymentSuccess(api), "API Deployment success");
  }

  public void notifyApiUndeploymentStart(ApiImplementation apiImplementation) {
    notify(undeploymentStart(apiImplementation), "API Undeployment start");
  }

  public void notifyApiRedeploymentStart(ApiImplementation apiImplementation) {
    notify(redeploymentStart(apiImplementation), "API Redeployment start");
  }

  public void addApiDeploymentListener(ApiDeploymentListener apiDeploymentListener) {
    apiDeploymentListeners.add(apiDeploymentListener);
  }

  public void removeApiDeploymentListener(ApiDeploymentListener apiDeploymentListener) {
    apiDeploymentListeners.remove(apiDeploymentListener);
  }

  /**
   * Calls the listeners in registration order. An Exception from one is logged as a warning with
   * only its message, so the remaining listeners still run; an Error is not caught and stops the
   * loop.
   */
  private void notify(Consumer<ApiDeploymentListener> notification, String description) {
    apiDeploymentListeners.forEach(listener -> {
      try {
        notification.accept(listener);
      } catch (Exception e) {
        LOGGER.warn("Error on {} listener for {}: {}", description, listener, e.getMessage());
      }
    });
  }

  private Consumer<ApiDeploymentListener> deploymentStart(Api api) {
    return listener -> listener.onApiDeploymentStart(api);
  }

  private Consumer<ApiDeploymentListener> deploymentSuccess(Api api) {
    return listener -> listener.onApiDeploymentSuccess(api);
  }

  private Consumer<ApiDeploymentListener> undeploymentStart(ApiImplementation apiImplementation) {
    return listener -> listener.onApiUndeploymentStart(apiImplementation);
  }

  private Consumer<ApiDeploymentListener> redeploymentStart(ApiImplementation apiImplementation) {
    return listener -> listener.onApiRedeploymentStart(apiImplementation);
  }
}
