package com.garletia.mule.runtime.module.plugin.api.deployment;

import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * A plugin that listens to the deployment of artifacts while it is started; it is given the deployment service.
 */
public interface DeploymentListenerProvider extends DeploymentServiceAware {

  /**
   * The listener that receives deployment events while this plugin is started.
   */
  DeploymentListener getDeploymentListener();
}
