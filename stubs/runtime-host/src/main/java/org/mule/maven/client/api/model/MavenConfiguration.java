// Stand-in for the host's MavenConfiguration: where and how a MavenClient resolves.
package org.mule.maven.client.api.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.aether.repository.RemoteRepository;

public class MavenConfiguration {

  private File localMavenRepositoryLocation;
  private final List<RemoteRepository> remoteRepositories = new ArrayList<>();
  private boolean offlineMode;
  private boolean forcePolicyUpdateNever;
  private File userSettingsLocation;
  private File globalSettingsLocation;
  private File settingsSecurityLocation;
  private Properties userProperties = new Properties();
  private List<String> activeProfiles = Collections.emptyList();
  private List<String> inactiveProfiles = Collections.emptyList();

  public static MavenConfigurationBuilder newMavenConfigurationBuilder() {
    return new MavenConfigurationBuilder();
  }

  public File getLocalMavenRepositoryLocation() {
    return localMavenRepositoryLocation;
  }

  public List<RemoteRepository> getMavenRemoteRepositories() {
    return remoteRepositories;
  }

  public boolean getOfflineMode() {
    return offlineMode;
  }

  public boolean getForcePolicyUpdateNever() {
    return forcePolicyUpdateNever;
  }

  public Optional<File> getUserSettingsLocation() {
    return Optional.ofNullable(userSettingsLocation);
  }

  public Optional<File> getGlobalSettingsLocation() {
    return Optional.ofNullable(globalSettingsLocation);
  }

  public Optional<File> getSettingsSecurityLocation() {
    return Optional.ofNullable(settingsSecurityLocation);
  }

  public Properties getUserProperties() {
    return userProperties;
  }

  public List<String> getActiveProfiles() {
    return activeProfiles;
  }

  public List<String> getInactiveProfiles() {
    return inactiveProfiles;
  }

  public static class MavenConfigurationBuilder {

    private final MavenConfiguration configuration = new MavenConfiguration();

    public MavenConfigurationBuilder localMavenRepositoryLocation(File location) {
      configuration.localMavenRepositoryLocation = location;
      return this;
    }

    public MavenConfigurationBuilder remoteRepository(RemoteRepository remoteRepository) {
      configuration.remoteRepositories.add(remoteRepository);
      return this;
    }

    public MavenConfigurationBuilder offlineMode(boolean offlineMode) {
      configuration.offlineMode = offlineMode;
      return this;
    }

    public MavenConfigurationBuilder forcePolicyUpdateNever(boolean forcePolicyUpdateNever) {
      configuration.forcePolicyUpdateNever = forcePolicyUpdateNever;
      return this;
    }

    public MavenConfigurationBuilder userSettingsLocation(File file) {
      configuration.userSettingsLocation = file;
      return this;
    }

    public MavenConfigurationBuilder globalSettingsLocation(File file) {
      configuration.globalSettingsLocation = file;
      return this;
    }

    public MavenConfigurationBuilder settingsSecurityLocation(File file) {
      configuration.settingsSecurityLocation = file;
      return this;
    }

    public MavenConfigurationBuilder userProperties(Properties properties) {
      configuration.userProperties = properties;
      return this;
    }

    public MavenConfigurationBuilder activeProfiles(List<String> profiles) {
      configuration.activeProfiles = profiles;
      return this;
    }

    public MavenConfigurationBuilder inactiveProfiles(List<String> profiles) {
      configuration.inactiveProfiles = profiles;
      return this;
    }

    public MavenConfiguration build() {
      if (configuration.localMavenRepositoryLocation == null) {
        throw new IllegalStateException("'localMavenRepositoryLocation' must be set");
      }
      return configuration;
    }
  }
}
