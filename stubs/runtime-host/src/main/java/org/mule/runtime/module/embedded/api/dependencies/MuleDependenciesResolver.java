// Stand-in for the host embedded API's MuleDependenciesResolver: finds the runtime's libraries and services.
// This stand-in reads them from a local distribution (lib/opt, lib/mule, services); without one it asks the given
// resolver for the dependencies of the product's runtime bundle.
package org.mule.runtime.module.embedded.api.dependencies;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.module.embedded.api.Product;

public class MuleDependenciesResolver {

  private final Product product;
  private final String muleVersion;
  private final DependencyResolver dependencyResolver;
  private final Path muleDistribution;

  private MuleDependenciesResolver(Product product, String muleVersion, DependencyResolver dependencyResolver,
                                   Path muleDistribution) {
    this.product = product;
    this.muleVersion = muleVersion;
    this.dependencyResolver = dependencyResolver;
    this.muleDistribution = muleDistribution;
  }

  public static MuleDependenciesResolver getMuleDependenciesResolver(Product product, String muleVersion,
                                                                     List<URL> additionalLibs,
                                                                     DependencyResolver dependencyResolver,
                                                                     Path muleDistribution, boolean resolvePatches) {
    return new MuleDependenciesResolver(product, muleVersion, dependencyResolver, muleDistribution);
  }

  public List<URL> resolveOptLibs() {
    return muleDistribution != null ? jars(muleDistribution.resolve("lib").resolve("opt")) : resolve("opt");
  }

  public List<URL> resolveMuleLibs() {
    return muleDistribution != null ? jars(muleDistribution.resolve("lib").resolve("mule")) : resolve("libs");
  }

  public List<URL> resolveMuleServices() {
    return muleDistribution != null ? jars(muleDistribution.resolve("services")) : resolve("services");
  }

  private List<URL> resolve(String classifier) {
    BundleDescriptor runtime = new BundleDescriptor.Builder().setGroupId("com.garletia.mule.distributions")
        .setArtifactId(product == Product.MULE_EE ? "mule-ee-runtime" : "mule-runtime").setVersion(muleVersion)
        .setClassifier(classifier).setType("pom").build();
    return dependencyResolver.resolveBundleDescriptorDependencies(runtime).stream()
        .map(BundleDependency::getBundleUri).map(uri -> {
          try {
            return uri.toURL();
          } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
          }
        }).collect(Collectors.toList());
  }

  private static List<URL> jars(Path folder) {
    if (!Files.isDirectory(folder)) {
      return new java.util.ArrayList<>();
    }
    try (Stream<Path> files = Files.list(folder)) {
      return files.filter(p -> p.toString().endsWith(".jar")).sorted().map(p -> {
        try {
          return p.toUri().toURL();
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException(e);
        }
      }).collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
