// Stand-in for the packager's Artifact: coordinates and where the file is.
package org.mule.tools.api.classloader.model;

import java.net.URI;

public class Artifact {

  private final ArtifactCoordinates artifactCoordinates;
  private final URI uri;

  public Artifact(ArtifactCoordinates artifactCoordinates, URI uri) {
    this.artifactCoordinates = artifactCoordinates;
    this.uri = uri;
  }

  public ArtifactCoordinates getArtifactCoordinates() {
    return artifactCoordinates;
  }

  public URI getUri() {
    return uri;
  }
}
