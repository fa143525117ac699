/*
 * Resolves Maven bundles through a MavenClient built from a MavenConfiguration. That configuration
 * is either passed in or built from the environment's local repository and settings files.
 * resolveFor resolves one descriptor with its dependency tree, then rebuilds the result with the
 * same descriptor, scope and URI, but with all transitive dependencies flattened into one list.
 * resolveArtifact resolves only the bundle itself. The client lives as long as the instance and is
 * closed by dispose.
 */
package com.garletia.mule.framework.dependency;

import com.garletia.mule.framework.api.dependency.DependencyResolutionException;
import com.garletia.mule.framework.api.dependency.DependencyResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.mule.api.annotation.Experimental;
import org.mule.maven.client.api.BundleDependenciesResolutionException;
import org.mule.maven.client.api.MavenClient;
import org.mule.maven.client.api.MavenClientProvider;
import org.mule.maven.client.api.SettingsSupplierFactory;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.maven.pom.parser.api.model.BundleScope;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

@Experimental
public class DefaultMuleFrameworkDependencyResolver implements DependencyResolver {

  private final MavenClient mavenClient;
  /**
   * Discovered once, when the class loads, through this class's classloader, and shared by every
   * instance and by the static configuration helpers.
   */
  private static final MavenClientProvider mavenClientProvider =
      MavenClientProvider.discoverProvider(DefaultMuleFrameworkDependencyResolver.class.getClassLoader());

  /**
   * Uses the environment-based configuration in online mode.
   */
  public DefaultMuleFrameworkDependencyResolver() {
    this(getDefaultMavenConfiguration());
  }

  public DefaultMuleFrameworkDependencyResolver(boolean offline) {
    this(getDefaultMavenConfiguration(offline));
  }

  public DefaultMuleFrameworkDependencyResolver(MavenConfiguration mavenConfig) {
    mavenClient = mavenClientProvider.createMavenClient(mavenConfig);
  }

  private static MavenConfiguration getDefaultMavenConfiguration() {
    return getDefaultMavenConfiguration(false);
  }

  private static MavenConfiguration getDefaultMavenConfiguration(boolean offline) {
    final Supplier<File> localMavenRepository =
        mavenClientProvider.getLocalRepositorySuppliers().environmentMavenRepositorySupplier();
    final SettingsSupplierFactory settingsSupplierFactory = mavenClientProvider.getSettingsSupplierFactory();
    final Optional<File> globalSettings = settingsSupplierFactory.environmentGlobalSettingsSupplier();
    final Optional<File> userSettings = settingsSupplierFactory.environmentUserSettingsSupplier();
    final Optional<File> settingsSecurity = settingsSupplierFactory.environmentSettingsSecuritySupplier();

    // The local repository location is read from its supplier once, each time a default
    // configuration is built.
    MavenConfiguration.MavenConfigurationBuilder mavenConfigurationBuilder =
        MavenConfiguration.newMavenConfigurationBuilder()
            .forcePolicyUpdateNever(true)
            .offlineMode(offline)
            .localMavenRepositoryLocation(localMavenRepository.get());

    // Each settings file is applied only when the environment supplier finds it; a missing one
    // leaves the builder's default in place.
    globalSettings.ifPresent(mavenConfigurationBuilder::globalSettingsLocation);
    userSettings.ifPresent(mavenConfigurationBuilder::userSettingsLocation);
    settingsSecurity.ifPresent(mavenConfigurationBuilder::settingsSecurityLocation);

    return mavenConfigurationBuilder.build();
  }

  /**
   * Return a BundleDependency with its transitive dependencies flattened.
   *
   * @param bundleDescriptor the BundleDescriptor to resolve.
   * @return a BundleDependency
   */
  @Override
  public BundleDependency resolveFor(BundleDescriptor bundleDescriptor) throws DependencyResolutionException {
    BundleDependency resolvedBundleDependency;
    try {
      // Only one descriptor is passed, so the first element of the returned list is the resolved
      // bundle for it.
      resolvedBundleDependency = mavenClient.resolveArtifactDependencies(Collections.singletonList(bundleDescriptor),
                                                                         Optional.empty(),
                                                                         Optional.empty())
          .get(0);
    } catch (RuntimeException e) {
      throw new DependencyResolutionException(I18nMessageFactory.createStaticMessage(e.getCause().getMessage()), e);
    }
    final BundleDependency.Builder builder =
        new BundleDependency.Builder().setDescriptor(resolvedBundleDependency.getDescriptor())
            .setScope(BundleScope.valueOf(resolvedBundleDependency.getScope().name()))
            .setBundleUri(resolvedBundleDependency.getBundleUri());
    // Adds the deduplicated list in depth-first order in place of the nested tree.
    getTransitiveDependencies(resolvedBundleDependency).forEach(builder::addTransitiveDependency);

    return builder.build();
  }

  private List<BundleDependency> getTransitiveDependencies(BundleDependency resolvedBundleDependency) {
    final List<BundleDependency> transitiveDeps = new ArrayList<>();
    // Shared across the whole walk, so a dependency reached through several paths is added once.
    final Set<String> seen = new HashSet<>();

    getTransitiveDependencies(resolvedBundleDependency.getTransitiveDependencies(), transitiveDeps, seen);

    return transitiveDeps;
  }

  /*
   * Collects a plain list of all the transitive dependencies into transitiveDeps.
   */
  private void getTransitiveDependencies(List<BundleDependency> dependencies, List<BundleDependency> transitiveDeps,
                                         Set<String> seen) {
    dependencies.forEach(dependency -> {
      // The key leaves out the version, so two versions of the same artifact count as one. For
      // group g, artifact a and no classifier the key is "g:a:", and the first version met in the
      // walk is kept.
      String key =
          dependency.getDescriptor().getGroupId() + ":" + dependency.getDescriptor().getArtifactId() + ":"
              + dependency.getDescriptor().getClassifier().orElse("");

      // An already seen key skips both the dependency and its subtree.
      if (!seen.contains(key)) {
        // Added before its children, which gives a pre-order listing: for A depending on B, which
        // depends on C, the list is A, B, C.
        transitiveDeps.add(dependency);
        getTransitiveDependencies(dependency.getTransitiveDependencies(), transitiveDeps, seen);
        seen.add(key);
      }
    });
  }

  /**
   * Return a BundleDependency for the provided descriptor.
   *
   * @param descriptor the BundleDescriptor to resolve.
   * @return a BundleDependency
   */
  @Override
  public BundleDependency resolveArtifact(BundleDescriptor descriptor) throws DependencyResolutionException {
    try {
      // Resolves only the descriptor itself; no transitive flattening happens here.
      return mavenClient.resolveBundleDescriptor(descriptor);
    } catch (BundleDependenciesResolutionException e) {
      throw new DependencyResolutionException(I18nMessageFactory.createStaticMessage(e.getMessage()), e);
    }
  }

  @Override
  public void dispose() {
    try {
      // A failure on close is rethrown as an unchecked MuleRuntimeException, so dispose declares
      // no checked exception.
      mavenClient.close();
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Error while disposing dependency resolver"), e);
    }
  }
}
