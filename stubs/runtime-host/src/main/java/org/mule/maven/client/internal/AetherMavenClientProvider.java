// Stand-in for the host's Maven client implementation: a MavenClientProvider whose clients resolve through
// Maven's own resolver (maven-resolver with the Maven artifact descriptor reader).
package org.mule.maven.client.internal;

import org.mule.maven.client.api.LocalRepositorySupplierFactory;
import org.mule.maven.client.api.MavenClient;
import org.mule.maven.client.api.MavenClientProvider;
import org.mule.maven.client.api.SettingsSupplierFactory;
import org.mule.maven.client.api.model.MavenConfiguration;

public class AetherMavenClientProvider implements MavenClientProvider {

  @Override
  public MavenClient createMavenClient(MavenConfiguration mavenConfiguration) {
    return new AetherMavenClient(mavenConfiguration);
  }

  @Override
  public LocalRepositorySupplierFactory getLocalRepositorySuppliers() {
    return new LocalRepositorySupplierFactory();
  }

  @Override
  public SettingsSupplierFactory getSettingsSupplierFactory() {
    return new SettingsSupplierFactory();
  }
}
