// Stand-in for the older-generation host's org.mule.module.launcher.DeploymentServiceAware: called members only.
package org.mule.module.launcher;

public interface DeploymentServiceAware {
    void setDeploymentService(DeploymentService deploymentService);
}
