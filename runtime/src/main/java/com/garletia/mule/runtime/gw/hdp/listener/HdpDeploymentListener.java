package com.garletia.mule.runtime.gw.hdp.listener;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;

import java.io.File;

import org.mule.runtime.container.api.MuleFoldersUtil;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys the APIs of a high density proxy: an application deployed with an API registry file
 * ({@code $mule.home/apps/<app>/registry.json}) serves the APIs it lists, which are handed to the API service.
 */
public class HdpDeploymentListener implements DeploymentListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(HdpDeploymentListener.class);
  private static final String REGISTRY_FILE_NAME = "registry.json";

  private final ApiService apiService;
  private final DeploymentService deploymentService;

  public HdpDeploymentListener(ApiService apiService, DeploymentService deploymentService) {
    this.apiService = apiService;
    this.deploymentService = deploymentService;
  }

  @Override
  public void onDeploymentSuccess(String artifactName) {
    // The path is built from the Mule home, not from the artifact itself. For artifact "proxy" it
    // is <mule home>/apps/proxy/registry.json.
    File registryFile = new File(new File(new File(MuleFoldersUtil.getMuleHomeFolder(), "apps"), artifactName), REGISTRY_FILE_NAME);
    // Both checks must hold. A deployed app without a registry file is ignored, and so is a
    // registry file for a name the deployment service does not return as an application.
    if (registryFile.isFile() && deploymentService.findApplication(artifactName) != null) {
      LOGGER.debug("High density proxy {} deployed, reading its API registry {}", artifactName, registryFile);
      try {
        apiService.updateHdpApis(ApiRegistry.fromFile(artifactName, registryFile));
      } catch (RuntimeException e) {
        LOGGER.error("Error reading the API registry of high density proxy {}", artifactName, e);
      }
    }
  }
}
