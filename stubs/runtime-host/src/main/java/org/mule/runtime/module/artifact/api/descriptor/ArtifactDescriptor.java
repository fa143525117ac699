// Stand-in for the runtime host's artifact descriptor.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;

public class ArtifactDescriptor {

  public static final String MULE_ARTIFACT_FOLDER = "META-INF/mule-artifact";
  public static final String MULE_ARTIFACT_JSON_DESCRIPTOR = "mule-artifact.json";
  public static final String MULE_ARTIFACT_JSON_DESCRIPTOR_LOCATION = MULE_ARTIFACT_FOLDER + "/" + MULE_ARTIFACT_JSON_DESCRIPTOR;

  private final String name;
  private File rootFolder;
  private BundleDescriptor bundleDescriptor;

  public ArtifactDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public File getRootFolder() {
    return rootFolder;
  }

  public void setRootFolder(File rootFolder) {
    this.rootFolder = rootFolder;
  }

  public BundleDescriptor getBundleDescriptor() {
    return bundleDescriptor;
  }

  public void setBundleDescriptor(BundleDescriptor bundleDescriptor) {
    this.bundleDescriptor = bundleDescriptor;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{name='" + name + "'}";
  }
}
