package com.garletia.mule.runtime.plugin.processor.deployment;

import com.garletia.mule.runtime.plugin.processor.ContainerServiceAwareProcessor;

import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * Gives plugins that implement DeploymentServiceAware the deployment service at initialization and clears it at disposal.
 */
public class DeploymentServiceAwareProcessor extends ContainerServiceAwareProcessor<DeploymentServiceAware, DeploymentService> {

  public DeploymentServiceAwareProcessor(DeploymentService service) {
    // Plugins are matched by DeploymentServiceAware and given the service through
    // setDeploymentService, the single setter this processor needs.
    super(DeploymentServiceAware.class, DeploymentServiceAware::setDeploymentService, service);
  }
}
