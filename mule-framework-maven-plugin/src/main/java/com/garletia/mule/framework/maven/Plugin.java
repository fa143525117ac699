package com.garletia.mule.framework.maven;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Dependency;

/**
 * A Mule plugin of the project, named by its coordinates, and the dependencies added to it on top of its own
 * (the {@code additionalPluginDependencies} parameter).
 */
public class Plugin {

  private String groupId;
  private String artifactId;
  /**
   * Starts empty, so it is not null unless set to null.
   */
  private List<Dependency> additionalDependencies = new ArrayList<>();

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

  /**
   * Returns the live list; changes to it change the plugin.
   */
  public List<Dependency> getAdditionalDependencies() {
    return additionalDependencies;
  }

  /**
   * Keeps the caller's list itself, not a copy.
   */
  public void setAdditionalDependencies(List<Dependency> additionalDependencies) {
    this.additionalDependencies = additionalDependencies;
  }
}
