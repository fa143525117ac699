// Stand-in for org.mule.tooling.core.model.IMuleProject (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.model;

public interface IMuleProject {
  default org.mule.tooling.core.model.IMuleProject.ConfigurationsCache getConfigurationsCache() { return null; }
  default org.eclipse.jdt.core.IJavaProject getJavaProject() { return null; }
  default org.eclipse.core.resources.IFolder getMuleAppsFolder() { return null; }
  default org.mule.tooling.core.runtime.server.ServerDefinition getServerDefinition() { return null; }
  public static class ConfigurationsCache {
    public java.util.List<org.mule.tooling.model.messageflow.MuleConfiguration> getConfigurations() { return new java.util.ArrayList<>(); }
  }
}
