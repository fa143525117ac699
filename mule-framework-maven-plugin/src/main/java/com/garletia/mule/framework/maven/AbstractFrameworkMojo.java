/*
 * Resolves the Mule extensions, services and extra libraries a Mule application needs, using the
 * current Maven session and a Mule Maven client, for subclasses that package them. Extensions and
 * services are picked from the project's already resolved artifacts by classifier, while extra
 * libraries come from the configured additionalPluginDependencies entries. Each resolved list, and
 * the client, is built lazily on first use and then cached in a field for the life of the mojo
 * instance. The getDependencyRepresentation overloads render three dependency types as
 * colon-separated strings so that subclasses can compare them with each other.
 */
package com.garletia.mule.framework.maven;

import com.garletia.mule.framework.maven.utils.MavenRepositoryUtils;
import com.garletia.mule.framework.maven.utils.MuleMavenPluginClientBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.maven.RepositoryUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.eclipse.aether.repository.RemoteRepository;
import org.mule.maven.client.api.MavenClient;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

/**
 * Abstract class that groups the features that {@link Mojo}s related with the extensibility application generation
 * need.
 */
public abstract class AbstractFrameworkMojo extends AbstractMojo {

  /**
   * Classifier that marks an artifact as a Mule extension; subclasses also use it to tell plugins
   * apart from other resolved bundles.
   */
  protected static final String MULE_PLUGIN_CLASSIFIER = "mule-plugin";
  protected static final String SKIPPING_PLUGIN_EXECUTION_MESSAGE = "Skipping plugin execution";

  private static final String MULE_SERVICE_CLASSIFIER = "mule-service";
  private static final String TEST_SCOPE = "test";

  /**
   * Left null when the POM configures no entries, so every reader checks for null before streaming
   * it.
   */
  protected @Parameter List<Plugin> additionalPluginDependencies;

  private final MavenSession session;
  /**
   * Each of these fields stays null until its getter or resolver first runs, and is reused after
   * that.
   */
  private MavenClient mavenClient;
  private List<BundleDependency> extensions;
  private List<BundleDependency> additionalDependencies;
  private List<BundleDependency> services;

  /**
   * Default constructor. All the relevant maven components are injected, avoiding setter injection.
   * 
   * @param session the current {@link MavenSession}
   */
  @Inject
  protected AbstractFrameworkMojo(MavenSession session) {
    this.session = session;
  }

  /**
   * Returns the current {@link MavenSession}.
   * 
   * @return a current {@link MavenSession} object.
   */
  protected MavenSession getSession() {
    return session;
  }

  /**
   * Resolves all the dependencies (services, extensions and additional dependencies) required by the Mule App.
   * 
   * @return a list of resolved dependencies from Maven
   */
  protected List<BundleDependency> resolveApplicationFrameworkRelatedDependencies() {
    // Extensions come first, then services, then additional dependencies; the lists are
    // concatenated without removing entries that appear in more than one of them.
    List<BundleDependency> resolvedApplicationDependencies = new ArrayList<>();
    resolvedApplicationDependencies.addAll(resolveExtensions());
    resolvedApplicationDependencies.addAll(resolveServices());
    resolvedApplicationDependencies.addAll(resolveAdditionalDependencies());
    return resolvedApplicationDependencies;
  }

  private List<BundleDependency> resolveServices() {
    // Each service descriptor is resolved on its own through resolveBundleDescriptor, giving one
    // BundleDependency per mule-service artifact of the project.
    if (services == null) {
      List<BundleDescriptor> servicesDescriptors = getDescriptors(MULE_SERVICE_CLASSIFIER);
      services = servicesDescriptors.stream().map(servicesDescriptor -> getMavenClient().resolveBundleDescriptor(servicesDescriptor))
          .collect(Collectors.toList());
    }
    return services;
  }

  private List<BundleDependency> resolveExtensions() {
    // Unlike services, all mule-plugin descriptors are resolved in a single
    // resolveArtifactDependencies call, with both optional arguments left empty.
    if (extensions == null) {
      List<BundleDescriptor> extensionsDescriptors = getDescriptors(MULE_PLUGIN_CLASSIFIER);
      extensions =
          getMavenClient().resolveArtifactDependencies(extensionsDescriptors, Optional.empty(), Optional.empty());
    }
    return extensions;
  }

  private List<BundleDescriptor> getDescriptors(String classifier) {
    // Only artifacts whose classifier equals the given one exactly and whose scope is not "test"
    // are kept; the artifact's version is used as both version and base version of the descriptor.
    return getSession().getCurrentProject().getArtifacts().stream()
        .filter(dependency -> classifier.equals(dependency.getClassifier()))
        .filter(dependency -> !TEST_SCOPE.equals(dependency.getScope()))
        .map(dependency -> new BundleDescriptor.Builder().setGroupId(dependency.getGroupId())
            .setArtifactId(dependency.getArtifactId()).setVersion(dependency.getVersion())
            .setBaseVersion(dependency.getVersion()).setClassifier(dependency.getClassifier())
            .setType(dependency.getType()).build())
        .collect(Collectors.toList());
  }

  protected List<BundleDependency> resolveAdditionalDependencies() {
    if (additionalDependencies == null) {
      // Every declared additional dependency of every configured entry is resolved separately as a
      // one-element list and the results are flattened in declaration order; when nothing is
      // configured the cached result is an empty list.
      additionalDependencies = additionalPluginDependencies == null
          ? Collections.emptyList()
          : additionalPluginDependencies.stream().flatMap(p -> p.getAdditionalDependencies().stream())
              .map(this::getAdditionalDependencyDescriptor)
              .flatMap(bundleDescriptor -> getMavenClient().resolveArtifactDependencies(Collections.singletonList(bundleDescriptor),
                                                                                        Optional.empty(), Optional.empty())
                  .stream())
              .collect(Collectors.toList());
    }
    return additionalDependencies;
  }

  private BundleDescriptor getAdditionalDependencyDescriptor(Dependency additionalDependency) {
    // The type is fixed to "jar" whatever type the dependency declares.
    return new BundleDescriptor.Builder().setGroupId(additionalDependency.getGroupId())
        .setArtifactId(additionalDependency.getArtifactId()).setVersion(additionalDependency.getVersion())
        .setBaseVersion(additionalDependency.getVersion()).setType("jar")
        .setClassifier(additionalDependency.getClassifier()).build();
  }

  /**
   * Builds group:artifact:type[:classifier]:version:scope, with the version taken from
   * MavenRepositoryUtils and the scope lowercased; the classifier segment is left out when the
   * Optional is empty.
   */
  protected String getDependencyRepresentation(BundleDependency dependency) {
    BundleDescriptor descriptor = dependency.getDescriptor();
    return descriptor.getGroupId() + ":" + descriptor.getArtifactId() +
        ":" + descriptor.getType() + descriptor.getClassifier().map(classifier -> ":" + classifier).orElse("") + ":" +
        MavenRepositoryUtils.getVersion(descriptor) +
        ":"
        + dependency.getScope().toString().toLowerCase();
  }

  /**
   * Same layout as the BundleDependency overload, but the classifier segment is dropped when it is
   * null and the scope is always appended.
   */
  protected String getDependencyRepresentation(Artifact artifact) {
    return artifact.getGroupId() + ":" + artifact.getArtifactId() +
        ":" + artifact.getType() + (artifact.getClassifier() != null ? ":" + artifact.getClassifier() : "") + ":" +
        MavenRepositoryUtils.getVersion(artifact) +
        ":" + artifact.getScope().toLowerCase();
  }

  /**
   * Uses the declared version as is and omits the scope when it is null, e.g. org.foo:bar:jar:1.0
   * with no classifier or scope; such a string can then be a prefix of the longer forms built by
   * the other overloads.
   */
  protected String getDependencyRepresentation(Dependency dependency) {
    return dependency.getGroupId() + ":" + dependency.getArtifactId() +
        ":" + dependency.getType() + (dependency.getClassifier() != null ? ":" + dependency.getClassifier() : "")
        + ":" +
        dependency.getVersion() + (dependency.getScope() != null ? ":" + dependency.getScope().toLowerCase() : "");
  }

  protected MavenClient getMavenClient() {
    // Built once from the project's remote repositories and the request's local repository,
    // settings files, user properties and active and inactive profiles, so later resolutions reuse
    // the same configuration.
    if (mavenClient == null) {
      MavenExecutionRequest request = this.session.getRequest();
      List<RemoteRepository> remoteRepositories =
          RepositoryUtils.toRepos(session.getCurrentProject().getRemoteArtifactRepositories());
      mavenClient = new MuleMavenPluginClientBuilder(getLog())
          .withRemoteRepositories(remoteRepositories)
          .withLocalRepository(request.getLocalRepositoryPath())
          .withUserSettings(request.getUserSettingsFile())
          .withGlobalSettings(request.getGlobalSettingsFile())
          .withUserProperties(request.getUserProperties())
          .withActiveProfiles(request.getActiveProfiles())
          .withInactiveProfiles(request.getInactiveProfiles())
          .build();
    }
    return mavenClient;
  }
}
