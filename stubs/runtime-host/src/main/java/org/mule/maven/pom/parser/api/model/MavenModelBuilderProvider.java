// Stand-in for the host's discovery of the Maven model builder that edits an artifact's pom.
package org.mule.maven.pom.parser.api.model;

import java.nio.file.Path;

public interface MavenModelBuilderProvider {

  static MavenModelBuilderProvider discoverProvider() {
    return MavenModelBuilder::new;
  }

  MavenModelBuilder createMavenModelBuilder(Path artifactFolder);
}
