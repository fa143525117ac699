// Stand-in for the host embedded API's DependencyResolver: resolves bundles for the embedded container.
package org.mule.runtime.module.embedded.api.dependencies;

import java.util.List;

import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

public interface DependencyResolver {

  List<BundleDependency> resolveBundleDescriptorDependencies(BundleDescriptor descriptor);

  BundleDependency resolveBundleDescriptor(BundleDescriptor descriptor);
}
