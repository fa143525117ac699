// Stand-in for the runtime host's kinds of deployable artifact.
package org.mule.runtime.api.artifact;

public enum ArtifactType {
  APP, DOMAIN, PLUGIN, POLICY
}
