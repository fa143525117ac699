// Stand-in for the host's Maven client implementation: resolves through Maven's own resolver.
package org.mule.maven.client.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;
import org.mule.maven.client.api.BundleDependenciesResolutionException;
import org.mule.maven.client.api.MavenClient;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.maven.pom.parser.api.model.BundleScope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AetherMavenClient implements MavenClient {

  private static final String MAVEN_UTILS = "org.apache.maven.repository.internal.MavenRepositorySystemUtils";
  private static final RemoteRepository CENTRAL =
      new RemoteRepository.Builder("central", "default", "https://repo.maven.apache.org/maven2/").build();

  private final MavenConfiguration configuration;
  private final RepositorySystem system;
  private final DefaultRepositorySystemSession session;
  private final List<RemoteRepository> repositories;

  public AetherMavenClient(MavenConfiguration configuration) {
    this.configuration = configuration;
    try {
      // Maven's utilities are reached by name: inside a Maven plugin they live only in Maven's own class realm
      // (next to the resolver classes that Maven shares with plugins), outside it on the class path.
      Class<?> utils = Class.forName(MAVEN_UTILS, true, mavenClassLoader());
      DefaultServiceLocator locator = (DefaultServiceLocator) utils.getMethod("newServiceLocator").invoke(null);
      locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
      locator.addService(TransporterFactory.class, FileTransporterFactory.class);
      locator.addService(TransporterFactory.class, HttpTransporterFactory.class);
      system = locator.getService(RepositorySystem.class);
      session = (DefaultRepositorySystemSession) utils.getMethod("newSession").invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Maven's resolver is not available", e);
    }
    session.setLocalRepositoryManager(system.newLocalRepositoryManager(session,
                                                                       new LocalRepository(configuration
                                                                           .getLocalMavenRepositoryLocation())));
    session.setOffline(configuration.getOfflineMode());
    if (configuration.getForcePolicyUpdateNever()) {
      session.setUpdatePolicy(RepositoryPolicy.UPDATE_POLICY_NEVER);
    }
    session.setSystemProperties(System.getProperties());
    session.setUserProperties((Map) configuration.getUserProperties());
    session.setConfigProperties((Map) configuration.getUserProperties());
    repositories = configuration.getMavenRemoteRepositories().isEmpty() ? Collections.singletonList(CENTRAL)
        : configuration.getMavenRemoteRepositories();
  }

  private static ClassLoader mavenClassLoader() {
    try {
      Class.forName(MAVEN_UTILS, false, AetherMavenClient.class.getClassLoader());
      return AetherMavenClient.class.getClassLoader();
    } catch (ClassNotFoundException e) {
      return RepositorySystem.class.getClassLoader();
    }
  }

  @Override
  public BundleDependency resolveBundleDescriptor(BundleDescriptor descriptor) {
    try {
      Artifact artifact = system.resolveArtifact(session, new ArtifactRequest(toArtifact(descriptor), repositories, null))
          .getArtifact();
      return new BundleDependency.Builder().setDescriptor(descriptor).setScope(BundleScope.COMPILE)
          .setBundleUri(artifact.getFile().toURI()).build();
    } catch (ArtifactResolutionException e) {
      throw new BundleDependenciesResolutionException(e.getMessage(), e);
    }
  }

  @Override
  public List<BundleDependency> resolveArtifactDependencies(List<BundleDescriptor> descriptors, Optional<File> localRepository,
                                                            Optional<List<RemoteRepository>> remoteRepositories) {
    // In this stub the localRepository argument is ignored, and resolution always uses the
    // configuration's local repository. The host's client resolves into the given folder when one
    // is present.
    return descriptors.stream()
        .map(descriptor -> resolve(new CollectRequest(new Dependency(toArtifact(descriptor), "compile"),
                                                      remoteRepositories.orElse(repositories)),
                                   session))
        .collect(Collectors.toList());
  }

  @Override
  public List<BundleDependency> resolveArtifactDependencies(File pomFile, boolean includeTestDependencies,
                                                            boolean includeProvidedDependencies,
                                                            Optional<File> localRepository,
                                                            Optional<List<RemoteRepository>> remoteRepositories) {
    // The project is read by Maven's own descriptor reader, which finds its pom through a workspace holding that file.
    Artifact project = new DefaultArtifact(readCoordinates(pomFile));
    // As in the other overload, this stub ignores the localRepository argument, unlike the host's
    // client, which uses the given folder when one is present.
    DefaultRepositorySystemSession projectSession = new DefaultRepositorySystemSession(session);
    projectSession.setWorkspaceReader(new PomWorkspaceReader(project, pomFile));
    BundleDependency root = resolve(new CollectRequest(new Dependency(project, "compile"),
                                                       remoteRepositories.orElse(repositories)),
                                    projectSession);
    return root.getTransitiveDependencies().stream()
        .filter(d -> includeTestDependencies || d.getScope() != BundleScope.TEST)
        .filter(d -> includeProvidedDependencies || d.getScope() != BundleScope.PROVIDED)
        .collect(Collectors.toList());
  }

  private BundleDependency resolve(CollectRequest request, DefaultRepositorySystemSession requestSession) {
    try {
      DependencyNode root = system.resolveDependencies(requestSession, new DependencyRequest(request, null)).getRoot();
      return toBundleDependency(root);
    } catch (DependencyResolutionException e) {
      throw new BundleDependenciesResolutionException(e.getMessage(), e);
    }
  }

  private static BundleDependency toBundleDependency(DependencyNode node) {
    Artifact artifact = node.getArtifact();
    String scope = node.getDependency() != null ? node.getDependency().getScope() : "";
    BundleDependency.Builder builder = new BundleDependency.Builder()
        .setDescriptor(new BundleDescriptor.Builder().setGroupId(artifact.getGroupId())
            .setArtifactId(artifact.getArtifactId()).setVersion(artifact.getVersion())
            .setBaseVersion(artifact.getBaseVersion()).setType(artifact.getProperty("type", artifact.getExtension()))
            .setClassifier(artifact.getClassifier()).build())
        .setScope(scope.isEmpty() ? BundleScope.COMPILE : BundleScope.valueOf(scope.toUpperCase()))
        .setBundleUri(artifact.getFile() != null ? artifact.getFile().toURI() : null);
    node.getChildren().forEach(child -> builder.addTransitiveDependency(toBundleDependency(child)));
    return builder.build();
  }

  private Artifact toArtifact(BundleDescriptor descriptor) {
    return new DefaultArtifact(descriptor.getGroupId(), descriptor.getArtifactId(), descriptor.getClassifier().orElse(null),
                               null, descriptor.getVersion(), session.getArtifactTypeRegistry().get(descriptor.getType()));
  }

  /** groupId:artifactId:pom:version of a pom file, the group and version taken from the parent where the pom has none. */
  private static String readCoordinates(File pomFile) {
    try {
      Document pom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pomFile);
      Element project = pom.getDocumentElement();
      Element parent = child(project, "parent");
      String groupId = Optional.ofNullable(text(project, "groupId")).orElseGet(() -> text(parent, "groupId"));
      String version = Optional.ofNullable(text(project, "version")).orElseGet(() -> text(parent, "version"));
      return groupId + ":" + text(project, "artifactId") + ":pom:" + version;
    } catch (Exception e) {
      throw new BundleDependenciesResolutionException("Cannot read " + pomFile, e);
    }
  }

  private static Element child(Element element, String name) {
    if (element == null) {
      return null;
    }
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && name.equals(node.getNodeName())) {
        return (Element) node;
      }
    }
    return null;
  }

  private static String text(Element element, String name) {
    Element child = child(element, name);
    return child == null ? null : child.getTextContent().trim();
  }

  @Override
  public void close() {
    // Nothing is held open between requests.
  }

  private static final class PomWorkspaceReader implements WorkspaceReader {

    private final WorkspaceRepository repository = new WorkspaceRepository("project");
    private final Artifact project;
    private final File pomFile;

    private PomWorkspaceReader(Artifact project, File pomFile) {
      this.project = project;
      this.pomFile = pomFile;
    }

    @Override
    public WorkspaceRepository getRepository() {
      return repository;
    }

    @Override
    public File findArtifact(Artifact artifact) {
      return matches(artifact) ? pomFile : null;
    }

    @Override
    public List<String> findVersions(Artifact artifact) {
      return matches(artifact) ? Collections.singletonList(project.getVersion()) : new ArrayList<>();
    }

    private boolean matches(Artifact artifact) {
      return project.getGroupId().equals(artifact.getGroupId()) && project.getArtifactId().equals(artifact.getArtifactId())
          && project.getVersion().equals(artifact.getVersion()) && "pom".equals(artifact.getExtension());
    }
  }
}
