// Stand-in for the older-generation host's org.mule.module.launcher.DeploymentListener: called members only.
package org.mule.module.launcher;

public interface DeploymentListener {
    default void onDeploymentStart(String artifactName) { }
    default void onDeploymentSuccess(String artifactName) { }
    default void onDeploymentFailure(String artifactName, Throwable cause) { }
    default void onUndeploymentStart(String artifactName) { }
    default void onUndeploymentSuccess(String artifactName) { }
    default void onUndeploymentFailure(String artifactName, Throwable cause) { }
    default void onMuleContextCreated(String artifactName, org.mule.api.MuleContext context) { }
    default void onMuleContextInitialised(String artifactName, org.mule.api.MuleContext context) { }
    default void onMuleContextConfigured(String artifactName, org.mule.api.MuleContext context) { }
}
