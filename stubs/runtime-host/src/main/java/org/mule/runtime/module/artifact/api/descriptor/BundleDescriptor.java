// Stand-in for the runtime host's maven bundle coordinates.
package org.mule.runtime.module.artifact.api.descriptor;

import java.util.Optional;

public class BundleDescriptor {

  private String groupId;
  private String artifactId;
  private String version;
  private String classifier;
  private String type = "jar";

  public String getGroupId() { return groupId; }

  public String getArtifactId() { return artifactId; }

  public String getVersion() { return version; }

  public Optional<String> getClassifier() { return Optional.ofNullable(classifier); }

  public String getType() { return type; }

  /** artifactId-version[-classifier]: the name the runtime deploys the artifact under. */
  public String getArtifactFileName() {
    return artifactId + "-" + version + (classifier == null ? "" : "-" + classifier);
  }

  public static class Builder {

    private final BundleDescriptor descriptor = new BundleDescriptor();

    public Builder setGroupId(String groupId) { descriptor.groupId = groupId; return this; }

    public Builder setArtifactId(String artifactId) { descriptor.artifactId = artifactId; return this; }

    public Builder setVersion(String version) { descriptor.version = version; return this; }

    public Builder setClassifier(String classifier) { descriptor.classifier = classifier; return this; }

    /**
     * Unlike the host's, build accepts a missing groupId, artifactId or version.
     */
    public BundleDescriptor build() { return descriptor; }
  }
}
