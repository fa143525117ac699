// Stand-in for the packager's ClassLoaderModel: an artifact and its dependencies.
package org.mule.tools.api.classloader.model;

import java.util.ArrayList;
import java.util.List;

public class ClassLoaderModel {

  private final String version;
  private final ArtifactCoordinates artifactCoordinates;
  private List<Artifact> dependencies = new ArrayList<>();

  public ClassLoaderModel(String version, ArtifactCoordinates artifactCoordinates) {
    this.version = version;
    this.artifactCoordinates = artifactCoordinates;
  }

  public String getVersion() {
    return version;
  }

  public ArtifactCoordinates getArtifactCoordinates() {
    return artifactCoordinates;
  }

  public List<Artifact> getDependencies() {
    return dependencies;
  }

  public void setDependencies(List<Artifact> dependencies) {
    this.dependencies = dependencies;
  }
}
