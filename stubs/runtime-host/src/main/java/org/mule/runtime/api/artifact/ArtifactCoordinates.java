// Stand-in for the host's ArtifactCoordinates: only the members the project calls.
package org.mule.runtime.api.artifact;

public interface ArtifactCoordinates {
}
