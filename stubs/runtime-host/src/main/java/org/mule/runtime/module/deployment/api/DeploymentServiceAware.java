// Stand-in for the runtime host's deployment service injection contract.
package org.mule.runtime.module.deployment.api;

public interface DeploymentServiceAware {
  void setDeploymentService(DeploymentService deploymentService);
}
