package com.garletia.mule.framework.dependency;

import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.framework.api.dependency.DependencyResolutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.aether.repository.RemoteRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

/**
 * Resolves from a file repository made by the test: a depends on b and c, b depends on d.
 */
public class DefaultMuleFrameworkDependencyResolverTestCase {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private DefaultMuleFrameworkDependencyResolver resolver;

  @Before
  public void before() throws IOException {
    // A file URL serves as the remote repository, and a new local folder makes every run resolve
    // from it.
    Path remote = temp.newFolder("remote").toPath();
    artifact(remote, "a", "b", "c");
    artifact(remote, "b", "d");
    artifact(remote, "c");
    artifact(remote, "d");
    resolver = new DefaultMuleFrameworkDependencyResolver(MavenConfiguration.newMavenConfigurationBuilder()
        .localMavenRepositoryLocation(temp.newFolder("local"))
        .remoteRepository(new RemoteRepository.Builder("test", "default", remote.toUri().toString()).build())
        .build());
  }

  @After
  public void after() {
    // Releases what the resolver holds; before builds a new one for every test.
    resolver.dispose();
  }

  @Test
  public void transitiveDependenciesAreFlattenedParentFirst() throws Exception {
    BundleDependency a = resolver.resolveFor(descriptor("a"));

    assertThat(a.getDescriptor().getArtifactId(), is("a"));
    // contains also checks order: d, the dependency of b, comes right after b and before c, the
    // next direct dependency of a.
    assertThat(a.getTransitiveDependencies().stream().map(d -> d.getDescriptor().getArtifactId()).collect(toList()),
               contains("b", "d", "c"));
  }

  @Test
  public void missingArtifactIsADependencyResolutionException() {
    DependencyResolutionException thrown =
        assertThrows(DependencyResolutionException.class, () -> resolver.resolveArtifact(descriptor("missing")));

    // The message names the group and artifact of the descriptor that could not be resolved.
    assertThat(thrown.getMessage(), containsString("org.example:missing"));
  }

  private static BundleDescriptor descriptor(String artifactId) {
    return new BundleDescriptor.Builder().setGroupId("org.example").setArtifactId(artifactId).setVersion("1.0")
        .build();
  }

  /**
   * Lays out artifactId-1.0.pom and artifactId-1.0.jar under org/example/artifactId/1.0. Each
   * listed name becomes a dependency of version 1.0 with the default scope.
   */
  private static void artifact(Path repository, String artifactId, String... dependencies) throws IOException {
    Path folder = Files.createDirectories(repository.resolve("org/example/" + artifactId + "/1.0"));
    StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId>")
        .append("<artifactId>").append(artifactId).append("</artifactId><version>1.0</version><dependencies>");
    for (String dependency : dependencies) {
      pom.append("<dependency><groupId>org.example</groupId><artifactId>").append(dependency)
          .append("</artifactId><version>1.0</version></dependency>");
    }
    pom.append("</dependencies></project>");
    Files.write(folder.resolve(artifactId + "-1.0.pom"), pom.toString().getBytes(StandardCharsets.UTF_8));
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder
        .resolve(artifactId + "-1.0.jar")))) {
      // Closing a jar with no entries throws ZipException, so each jar gets one empty entry.
      jar.putNextEntry(new ZipEntry(artifactId + ".txt"));
    }
  }
}
