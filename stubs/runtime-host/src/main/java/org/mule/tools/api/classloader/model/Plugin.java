// Stand-in for the packager's Plugin: a plugin and the extra dependencies given to it.
package org.mule.tools.api.classloader.model;

import java.util.ArrayList;
import java.util.List;

public class Plugin {

  private String groupId;
  private String artifactId;
  private List<Artifact> additionalDependencies = new ArrayList<>();

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public void setArtifactId(String artifactId) {
    this.artifactId = artifactId;
  }

  public List<Artifact> getAdditionalDependencies() {
    return additionalDependencies;
  }

  public void setAdditionalDependencies(List<Artifact> additionalDependencies) {
    this.additionalDependencies = additionalDependencies;
  }
}
