/*
 * Lets a plugin supply the DeploymentListener that is registered for it.
 */
package com.garletia.mule.plugin.processor.deployment;

import org.mule.module.launcher.DeploymentListener;

public interface DeploymentListenerProvider
{

    DeploymentListener getDeploymentListener();

}
