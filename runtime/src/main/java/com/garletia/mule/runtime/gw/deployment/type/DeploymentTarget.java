/*
 * Works out where the runtime is deployed by probing the classpath, environment variables and a
 * system property. getDeploymentTarget tries CloudHub, Runtime Fabric and hybrid in that order, so
 * the first match wins, and falls back to SA when none match.
 */
package com.garletia.mule.runtime.gw.deployment.type;

import com.garletia.mule.runtime.gw.api.analytics.DeploymentType;

public class DeploymentTarget {

  private static final String POD_NAME = "POD_NAME";
  private static final String RTF_ID = "RTF_ID";
  private static final String MULE_AGENT_CONFIGURATION_FOLDER = "mule.agent.configuration.folder";

  public static boolean isCloudHub() {
    try {
      // Only the presence of this class on the classpath marks CloudHub; Class.forName also
      // initialises the class when it is found.
      Class.forName("com.garletia.mule.runtime.gw.cloudhub.GatewayInCloudHub");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static boolean isRuntimeFabric() {
    // Both variables must be set; either one alone does not count as Runtime Fabric.
    return System.getenv(POD_NAME) != null && System.getenv(RTF_ID) != null;
  }

  public static boolean isHybrid() {
    return System.getProperty(MULE_AGENT_CONFIGURATION_FOLDER) != null;
  }

  public static DeploymentType getDeploymentTarget() {
    if (isCloudHub()) {
      return DeploymentType.CH;
    } else if (isRuntimeFabric()) {
      return DeploymentType.RF;
    } else if (isHybrid()) {
      return DeploymentType.HY;
    } else {
      return DeploymentType.SA;
    }
  }
}
