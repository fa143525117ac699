package com.garletia.mule.runtime.plugin.factory;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

/**
 * Describes a server plugin: its name, root folder and the class to instantiate.
 */
public class ServerPluginDescriptor extends ArtifactDescriptor {

  private String className;

  public ServerPluginDescriptor(String name) {
    super(name);
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    // Only null and empty are rejected; a blank name such as " " is accepted.
    if (className == null || className.isEmpty()) {
      throw new IllegalArgumentException("className cannot be empty");
    }
    this.className = className;
  }
}
