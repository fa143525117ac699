// Stand-in for the host's Maven model builder: reads the pom.xml of an artifact folder, adds
// dependencies and shared libraries (the mule-maven-plugin's sharedLibraries configuration) and
// writes it back.
package org.mule.maven.pom.parser.api.model;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.model.Build;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class MavenModelBuilder {

  private static final String MULE_MAVEN_PLUGIN = "mule-maven-plugin";

  private final Model model;

  public MavenModelBuilder(Path artifactFolder) {
    try (Reader reader = Files.newBufferedReader(artifactFolder.resolve("pom.xml"))) {
      model = new MavenXpp3Reader().read(reader);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (XmlPullParserException e) {
      throw new IllegalStateException("Cannot read the pom of " + artifactFolder, e);
    }
  }

  public void addDependency(BundleDependency bundleDependency) {
    BundleDescriptor descriptor = bundleDependency.getDescriptor();
    Dependency dependency = new Dependency();
    dependency.setGroupId(descriptor.getGroupId());
    dependency.setArtifactId(descriptor.getArtifactId());
    dependency.setVersion(descriptor.getVersion());
    dependency.setType(descriptor.getType());
    descriptor.getClassifier().ifPresent(dependency::setClassifier);
    dependency.setScope(bundleDependency.getScope().name().toLowerCase());
    model.addDependency(dependency);
  }

  public void addSharedLibraryDependency(String groupId, String artifactId) {
    if (model.getBuild() == null) {
      model.setBuild(new Build());
    }
    Plugin plugin = model.getBuild().getPlugins().stream().filter(p -> MULE_MAVEN_PLUGIN.equals(p.getArtifactId()))
        .findFirst().orElseGet(() -> {
          Plugin created = new Plugin();
          created.setArtifactId(MULE_MAVEN_PLUGIN);
          model.getBuild().addPlugin(created);
          return created;
        });
    Xpp3Dom configuration = plugin.getConfiguration() == null ? new Xpp3Dom("configuration")
        : (Xpp3Dom) plugin.getConfiguration();
    Xpp3Dom sharedLibraries = configuration.getChild("sharedLibraries");
    if (sharedLibraries == null) {
      sharedLibraries = new Xpp3Dom("sharedLibraries");
      configuration.addChild(sharedLibraries);
    }
    Xpp3Dom sharedLibrary = new Xpp3Dom("sharedLibrary");
    sharedLibrary.addChild(element("groupId", groupId));
    sharedLibrary.addChild(element("artifactId", artifactId));
    sharedLibraries.addChild(sharedLibrary);
    plugin.setConfiguration(configuration);
  }

  private static Xpp3Dom element(String name, String value) {
    Xpp3Dom element = new Xpp3Dom(name);
    element.setValue(value);
    return element;
  }

  public void updateArtifactPom(Path artifactFolder) {
    try (Writer writer = Files.newBufferedWriter(artifactFolder.resolve("pom.xml"))) {
      new MavenXpp3Writer().write(writer, model);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
