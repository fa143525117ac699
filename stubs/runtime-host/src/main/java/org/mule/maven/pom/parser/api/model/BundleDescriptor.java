// Stand-in for the host's BundleDescriptor: Maven coordinates of a bundle.
package org.mule.maven.pom.parser.api.model;

import java.util.Objects;
import java.util.Optional;

public class BundleDescriptor {

  private String groupId;
  private String artifactId;
  private String version;
  private String baseVersion;
  private String type = "jar";
  private String classifier;

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public String getBaseVersion() {
    return baseVersion;
  }

  public String getType() {
    return type;
  }

  public Optional<String> getClassifier() {
    return Optional.ofNullable(classifier);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BundleDescriptor)) {
      return false;
    }
    BundleDescriptor that = (BundleDescriptor) o;
    return Objects.equals(groupId, that.groupId) && Objects.equals(artifactId, that.artifactId)
        && Objects.equals(version, that.version) && Objects.equals(type, that.type) && Objects.equals(classifier, that.classifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, artifactId, version, type, classifier);
  }

  @Override
  public String toString() {
    return groupId + ":" + artifactId + ":" + type + (classifier != null ? ":" + classifier : "") + ":" + version;
  }

  public static class Builder {

    private final BundleDescriptor descriptor = new BundleDescriptor();

    public Builder setGroupId(String groupId) {
      descriptor.groupId = groupId;
      return this;
    }

    public Builder setArtifactId(String artifactId) {
      descriptor.artifactId = artifactId;
      return this;
    }

    public Builder setVersion(String version) {
      descriptor.version = version;
      return this;
    }

    public Builder setBaseVersion(String baseVersion) {
      descriptor.baseVersion = baseVersion;
      return this;
    }

    public Builder setType(String type) {
      descriptor.type = type;
      return this;
    }

    public Builder setClassifier(String classifier) {
      descriptor.classifier = classifier == null || classifier.isEmpty() ? null : classifier;
      return this;
    }

    public BundleDescriptor build() {
      Objects.requireNonNull(descriptor.groupId, "groupId cannot be null");
      Objects.requireNonNull(descriptor.artifactId, "artifactId cannot be null");
      Objects.requireNonNull(descriptor.version, "version cannot be null");
      if (descriptor.baseVersion == null) {
        descriptor.baseVersion = descriptor.version;
      }
      return descriptor;
    }
  }
}
