/*
 * Collects the options for choosing a Mule version through fluent calls that each return this
 * configurer, and exposes them through getters to whatever builds from it. The version must be set
 * exactly once, and validate checks only that. A dependency resolver and a distribution path are
 * mutually exclusive, so setting one after the other fails the precondition check. Calling offline
 * only raises a flag and can be repeated.
 */
package com.garletia.mule.framework.builder;

import com.garletia.mule.framework.api.builder.MuleVersionConfigurer;
import com.garletia.mule.framework.api.dependency.DependencyResolver;

import java.nio.file.Path;
import java.util.Objects;

import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.util.Preconditions;

public class DefaultMuleVersionConfigurer implements MuleVersionConfigurer {

  private MuleVersion muleVersion;
  private DependencyResolver dependencyResolver;
  private boolean offline;
  private Path muleDistribution;

  @Override
  public MuleVersionConfigurer withMuleVersion(MuleVersion muleVersion) {
    Objects.requireNonNull(muleVersion, "'muleVersion' cannot be null");
    // A second call fails even when it passes the same version, so callers must set the version
    // only once.
    Preconditions.checkState(this.muleVersion == null, "'muleVersion' is already set");
    this.muleVersion = muleVersion;
    return this;
  }

  @Override
  public MuleVersionConfigurer offline() {
    this.offline = true;
    return this;
  }

  @Override
  public MuleVersionConfigurer withDependencyResolver(DependencyResolver dependencyResolver) {
    Objects.requireNonNull(dependencyResolver, "'dependencyResolver' cannot be null");
    Preconditions.checkState(this.dependencyResolver == null, "'dependencyResolver' is already set");
    // Checked against the distribution so that only one source of dependencies is ever configured;
    // fromMuleDistribution does the mirror check.
    Preconditions.checkState(this.muleDistribution == null,
                             "'muleDistribution' is already set, dependencies will be resolved from there");
    this.dependencyResolver = dependencyResolver;

    return this;
  }

  @Override
  public MuleVersionConfigurer fromMuleDistribution(Path muleDistribution) {
    Objects.requireNonNull(muleDistribution, "'muleDistribution' cannot be null");
    Preconditions.checkState(this.muleDistribution == null, "'muleDistribution' is already set");
    Preconditions.checkState(this.dependencyResolver == null,
                             "'dependencyResolver' is already set, dependencies will be resolved with it");

    this.muleDistribution = muleDistribution;
    return this;
  }

  public MuleVersion getMuleVersion() {
    return muleVersion;
  }

  public DependencyResolver getDependencyResolver() {
    return dependencyResolver;
  }

  public boolean isOffline() {
    return offline;
  }

  public Path getMuleDistribution() {
    return muleDistribution;
  }

  /**
   * Only the version is required, so the resolver and distribution getters may still return null
   * and isOffline may return false.
   */
  public void validate() {
    Preconditions.checkState(muleVersion != null, "'muleVersion' must be set");
  }
}
