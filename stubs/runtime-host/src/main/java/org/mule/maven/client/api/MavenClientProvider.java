// Stand-in for the host's MavenClientProvider: found through ServiceLoader in the given class loader.
package org.mule.maven.client.api;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.mule.maven.client.api.model.MavenConfiguration;

public interface MavenClientProvider {

  static MavenClientProvider discoverProvider(ClassLoader classLoader) {
    Iterator<MavenClientProvider> providers = ServiceLoader.load(MavenClientProvider.class, classLoader).iterator();
    if (!providers.hasNext()) {
      throw new IllegalStateException("No " + MavenClientProvider.class.getName() + " found in " + classLoader);
    }
    return providers.next();
  }

  MavenClient createMavenClient(MavenConfiguration mavenConfiguration);

  LocalRepositorySupplierFactory getLocalRepositorySuppliers();

  SettingsSupplierFactory getSettingsSupplierFactory();
}
