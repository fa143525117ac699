// Stand-in for the packager's AppClassLoaderModel: an application's model with plugin extras and resources.
package org.mule.tools.api.classloader.model;

import java.util.ArrayList;
import java.util.List;

public class AppClassLoaderModel extends ClassLoaderModel {

  private List<Plugin> additionalPluginDependencies = new ArrayList<>();
  private String[] resources;

  public AppClassLoaderModel(String version, ArtifactCoordinates artifactCoordinates) {
    super(version, artifactCoordinates);
  }

  public List<Plugin> getAdditionalPluginDependencies() {
    return additionalPluginDependencies;
  }

  public void setAdditionalPluginDependencies(List<Plugin> additionalPluginDependencies) {
    this.additionalPluginDependencies = additionalPluginDependencies;
  }

  public String[] getResources() {
    return resources;
  }

  public void setResources(String[] resources) {
    this.resources = resources;
  }
}
