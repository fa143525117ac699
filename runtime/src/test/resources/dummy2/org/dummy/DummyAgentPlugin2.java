package org.dummy;

import com.garletia.mule.runtime.module.plugin.api.deployment.DeploymentListenerProvider;

import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;

/**
 * The dummy plugin with dependencies (Foo, through Dummy and Bar) and a deployment listener.
 */
public class DummyAgentPlugin2 extends DummyAgentPlugin implements DeploymentListenerProvider {

  public void setDeploymentService(DeploymentService deploymentService) {}

  public void start() {
    // Resolves Dummy, Bar and Foo before writing pluginStart.txt, so a missing dependency fails
    // the start and no file is written.
    new Dummy().getName();
    super.start();
  }

  public DeploymentListener getDeploymentListener() {
    // A new listener on each call, bound to the current working directory.
    return new DummyDeploymentListener(workingDirectory);
  }
}
