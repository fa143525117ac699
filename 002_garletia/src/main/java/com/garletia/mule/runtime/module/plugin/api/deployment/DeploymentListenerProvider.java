package com.garletia.mule.runtime.module.plugin.api.deployment;

import org.mule.runtime.module.deployment.api.DeploymentListener;

/**
 * A plugin that listens to the deployment of artifacts while it is started.
 */
public interface DeploymentListenerProvider {

  DeploymentListener getDeploymentListener();
}
