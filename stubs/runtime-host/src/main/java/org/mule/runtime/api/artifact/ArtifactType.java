// Stand-in for the runtime host's artifact kinds.
package org.mule.runtime.api.artifact;

public enum ArtifactType {
  APP("app", "mule-application"), DOMAIN("domain", "mule-domain"), PLUGIN("plugin", "mule-plugin"),
  POLICY("policy", "mule-policy"), SERVER_PLUGIN("serverPlugin", "mule-server-plugin"), SERVICE("service", "mule-service");

  private final String type;
  private final String classifier;

  ArtifactType(String type, String classifier) {
    this.type = type;
    this.classifier = classifier;
  }

  public String getAsString() { return type; }

  public String getMavenArtifactClassifier() { return classifier; }
}
