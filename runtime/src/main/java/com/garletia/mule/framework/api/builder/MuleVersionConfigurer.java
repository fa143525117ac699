package com.garletia.mule.framework.api.builder;

import com.garletia.mule.framework.api.dependency.DependencyResolver;

import java.nio.file.Path;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.meta.MuleVersion;

/**
 * API used to configure the core settings for
 * {@link AbstractMuleFrameworkBuilderFactory#getDefaultFactory(java.util.function.Consumer)}.
 * <p>
 * Exposes some of the most repeated configuration options when constructing instances of
 * {@link com.garletia.mule.framework.api.MuleFramework}.
 */
@NoImplement
public interface MuleVersionConfigurer {

  /**
   * The version of Mule to be used
   *
   * @param muleVersion the version to be used.
   *
   * @return the same {@link MuleVersionConfigurer} instance
   */
  MuleVersionConfigurer withMuleVersion(MuleVersion muleVersion);

  /**
   * The resolution of dependencies will be done in offline mode. It may not be able to resolve all artifacts.
   * Please take into account that Mule distribution is NOT included in this resolution and has to be set explicitly
   * using {@link #fromMuleDistribution(Path)}
   *
   * @return the same {@link MuleVersionConfigurer} instance
   */
  MuleVersionConfigurer offline();

  /**
   * A {@link DependencyResolver} to be used for resolution of Mule artifact runtime implementation dependencies.
   * Please take into account that the {@link DependencyResolver} served to the framework MUST be correctly disposed
   * when the framework is disposed.
   * <p>
   * User code is responsible for calling the {@link DependencyResolver#dispose()} method of this {@code dependencyResolver}
   * when the framework is no longer needed.
   *
   * @param dependencyResolver the {@link DependencyResolver} to use
   *
   * @return the same {@link MuleVersionConfigurer} instance
   */
  MuleVersionConfigurer withDependencyResolver(DependencyResolver dependencyResolver);

  /**
   * A base distribution of Mule available locally.
   *
   * @return the same {@link MuleVersionConfigurer} instance
   *
   * @param muleDistribution a {@code Path} of a base distribution of Mule available locally
   */
  MuleVersionConfigurer fromMuleDistribution(Path muleDistribution);
}
