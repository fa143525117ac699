// Stand-in for the runtime host's deployable artifact: called members only.
package org.mule.runtime.module.artifact.api;

public interface Artifact {

  String getArtifactName();
}
