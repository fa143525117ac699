// Stand-in for the host's MavenClient: resolves bundles and their dependencies.
package org.mule.maven.client.api;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.eclipse.aether.repository.RemoteRepository;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

public interface MavenClient extends AutoCloseable {

  /** Resolves the bundle's file alone. */
  BundleDependency resolveBundleDescriptor(BundleDescriptor descriptor) throws BundleDependenciesResolutionException;

  /** Resolves each bundle with the tree of its (compile and runtime) dependencies, in the order given. */
  List<BundleDependency> resolveArtifactDependencies(List<BundleDescriptor> descriptors,
                                                     Optional<File> localRepository,
                                                     Optional<List<RemoteRepository>> remoteRepositories);

  /** Resolves the tree of dependencies that a project's pom file declares. */
  List<BundleDependency> resolveArtifactDependencies(File pomFile, boolean includeTestDependencies,
                                                     boolean includeProvidedDependencies,
                                                     Optional<File> localRepository,
                                                     Optional<List<RemoteRepository>> remoteRepositories);

  @Override
  void close();
}
