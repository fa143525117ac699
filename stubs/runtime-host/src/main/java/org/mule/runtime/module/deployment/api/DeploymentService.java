// Stand-in for the runtime host's deployment service.
package org.mule.runtime.module.deployment.api;

import java.util.List;

import org.mule.runtime.deployment.model.api.application.Application;

public interface DeploymentService {
  List<Application> getApplications();

  void addDeploymentListener(DeploymentListener listener);
  void removeDeploymentListener(DeploymentListener listener);

  Application findApplication(String name);

  void addStartupListener(StartupListener listener);

  /** Domains are not deployed here: a domain deployment listener is kept by no one and never told. */
  default void addDomainDeploymentListener(DeploymentListener listener) {}
}
