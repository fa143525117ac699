/*
 * Stages a deployable artifact by copying a classpath folder into the staging folder and naming it
 * after that folder. It can then edit the staged pom before packing it as a .jar. dependingOn
 * converts a runtime BundleDescriptor into the pom parser's model and adds it with compile scope,
 * and dependingOnSharedLibrary does the same and also registers the library as shared. Pom edits
 * are written into the staged folder, so they must happen before generateZipFile to be included.
 */
package com.garletia.mule.distributions.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleScope;
import org.mule.maven.pom.parser.api.model.MavenModelBuilder;
import org.mule.maven.pom.parser.api.model.MavenModelBuilderProvider;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

public class DeployableArtifactGenerator extends AbstractArtifactGenerator<DeployableArtifactGenerator> {

  public DeployableArtifactGenerator(String applicationFolder, File temporaryFolder) {
    // The name has to come from a static helper because it is needed before the super call, which
    // creates the artifactFolder that the copy below fills.
    super(getArtifactName(applicationFolder), temporaryFolder);
    try {
      // File(URI) accepts only file: URIs, so the resource folder must exist as a plain directory
      // on the classpath.
      FileUtils.copyDirectory(new File(DeployableArtifactGenerator.class.getClassLoader().getResource(applicationFolder)
          .toURI()),
          artifactFolder);
    } catch (IOException | URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  private final static String getArtifactName(String applicationFolder) {
    try {
      // The name is the last segment of the resolved folder, so "apps/my-app" gives "my-app".
      return new File(DeployableArtifactGenerator.class.getClassLoader().getResource(applicationFolder).toURI()).getName();
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  public DeployableArtifactGenerator dependingOn(BundleDescriptor bundleDescriptor) {
    // Builds a model for the staged folder, adds the dependency and writes it back to the pom in
    // that folder.
    MavenModelBuilder mavenModelBuilder = MavenModelBuilderProvider.discoverProvider().createMavenModelBuilder(artifactFolder.toPath());
    mavenModelBuilder.addDependency(asMavenDependency(bundleDescriptor));
    mavenModelBuilder.updateArtifactPom(artifactFolder.toPath());

    return this;
  }

  /**
   * Copies the coordinates field by field. An absent classifier becomes null, and the scope is
   * always COMPILE.
   */
  private BundleDependency asMavenDependency(BundleDescriptor bundleDescriptor) {
    org.mule.maven.pom.parser.api.model.BundleDescriptor newBundleDescriptor =
        new org.mule.maven.pom.parser.api.model.BundleDescriptor.Builder().setGroupId(bundleDescriptor.getGroupId())
            .setArtifactId(bundleDescriptor.getArtifactId())
            .setVersion(bundleDescriptor.getVersion())
            .setClassifier(bundleDescriptor.getClassifier().orElse(null))
            .setType(bundleDescriptor.getType())
            .build();
    return new BundleDependency.Builder()
        .setDescriptor(newBundleDescriptor)
        .setScope(BundleScope.COMPILE)
        .build();
  }

  public DeployableArtifactGenerator dependingOnSharedLibrary(BundleDescriptor bundleDescriptor) {
    // The dependency is written first, then the shared library entry, in two separate pom updates.
    dependingOn(bundleDescriptor);
    addSharedLibraryToPom(bundleDescriptor.getGroupId(), bundleDescriptor.getArtifactId());

    return this;
  }

  private void addSharedLibraryToPom(String groupId, String artifactId) {
    MavenModelBuilder mavenModelBuilder = MavenModelBuilderProvider.discoverProvider().createMavenModelBuilder(artifactFolder.toPath());
    mavenModelBuilder.addSharedLibraryDependency(groupId, artifactId);
    mavenModelBuilder.updateArtifactPom(artifactFolder.toPath());
  }

  public File generateZipFile() {
    // Produces <artifactName>.jar, for example my-app.jar.
    return generatePackedFile(".jar");
  }

  public String getArtifactName() {
    return artifactName;
  }

  public File getApplicationFolder() {
    return artifactFolder;
  }
}
