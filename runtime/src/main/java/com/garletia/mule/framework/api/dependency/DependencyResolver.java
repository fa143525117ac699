package com.garletia.mule.framework.api.dependency;

import com.garletia.mule.framework.dependency.DefaultMuleFrameworkDependencyResolver;

import org.mule.api.annotation.Experimental;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

/**
 * Resolves the Maven artifacts that the Mule artifact framework implementation needs.
 * <p>
 * The caller that creates a resolver disposes it once it is no longer needed.
 */
@Experimental
public interface DependencyResolver {

  /**
   * @param offline whether resolution is done only from the local repository
   * @return the default resolver, backed by the Maven client of the environment
   */
  static DependencyResolver defaultDependencyResolver(boolean offline) {
    // Each call creates a new resolver, which the caller disposes once it no longer needs it.
    return new DefaultMuleFrameworkDependencyResolver(offline);
  }

  /**
   * @param bundleDescriptor the bundle to resolve
   * @return the resolved bundle with its transitive dependencies flattened
   * @throws DependencyResolutionException if the bundle or any of its dependencies can't be resolved
   */
  BundleDependency resolveFor(BundleDescriptor bundleDescriptor) throws DependencyResolutionException;

  /**
   * @param descriptor the artifact to resolve
   * @return the resolved artifact, without its dependencies
   * @throws DependencyResolutionException if the artifact can't be resolved
   */
  BundleDependency resolveArtifact(BundleDescriptor descriptor) throws DependencyResolutionException;

  /**
   * Releases the resources held by this resolver.
   */
  void dispose();
}
