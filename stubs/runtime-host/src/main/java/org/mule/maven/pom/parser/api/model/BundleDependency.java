// Stand-in for the host's BundleDependency: a resolved bundle, its file and its transitive dependencies.
package org.mule.maven.pom.parser.api.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class BundleDependency {

  private BundleDescriptor descriptor;
  private BundleScope scope;
  private URI bundleUri;
  private final List<BundleDependency> transitiveDependencies = new ArrayList<>();

  public BundleDescriptor getDescriptor() {
    return descriptor;
  }

  public BundleScope getScope() {
    return scope;
  }

  public URI getBundleUri() {
    return bundleUri;
  }

  public List<BundleDependency> getTransitiveDependencies() {
    return transitiveDependencies;
  }

  @Override
  public String toString() {
    return descriptor + " (" + scope + ")";
  }

  public static class Builder {

    private final BundleDependency dependency = new BundleDependency();

    public Builder setDescriptor(BundleDescriptor descriptor) {
      dependency.descriptor = descriptor;
      return this;
    }

    public Builder setScope(BundleScope scope) {
      dependency.scope = scope;
      return this;
    }

    public Builder setBundleUri(URI bundleUri) {
      dependency.bundleUri = bundleUri;
      return this;
    }

    public Builder addTransitiveDependency(BundleDependency transitiveDependency) {
      dependency.transitiveDependencies.add(transitiveDependency);
      return this;
    }

    public BundleDependency build() {
      return dependency;
    }
  }
}
