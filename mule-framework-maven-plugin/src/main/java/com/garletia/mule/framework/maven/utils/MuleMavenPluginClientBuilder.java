package com.garletia.mule.framework.maven.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.maven.plugin.logging.Log;
import org.eclipse.aether.repository.RemoteRepository;
import org.mule.maven.client.api.MavenClient;
import org.mule.maven.client.api.MavenClientProvider;
import org.mule.maven.client.api.model.MavenConfiguration;

/**
 * Builds the {@link MavenClient} a mojo resolves with, configured like the Maven execution that runs the mojo:
 * its local repository, the project's remote repositories, the settings files, user properties and profiles.
 */
public class MuleMavenPluginClientBuilder {

  private final Log log;
  /**
   * Defaults are empty, so build works without calling every with-method. Passing null to one
   * replaces its default with null.
   */
  private List<RemoteRepository> remoteRepositories = new ArrayList<>();
  private File localRepository;
  private File userSettings;
  private File globalSettings;
  private Properties userProperties = new Properties();
  private List<String> activeProfiles = new ArrayList<>();
  private List<String> inactiveProfiles = new ArrayList<>();

  /**
   * build logs only its repositories line through this log, at debug level.
   */
  public MuleMavenPluginClientBuilder(Log log) {
    this.log = log;
  }

  public MuleMavenPluginClientBuilder withRemoteRepositories(List<RemoteRepository> remoteRepositories) {
    this.remoteRepositories = remoteRepositories;
    return this;
  }

  public MuleMavenPluginClientBuilder withLocalRepository(File localRepository) {
    this.localRepository = localRepository;
    return this;
  }

  public MuleMavenPluginClientBuilder withUserSettings(File userSettings) {
    this.userSettings = userSettings;
    return this;
  }

  public MuleMavenPluginClientBuilder withGlobalSettings(File globalSettings) {
    this.globalSettings = globalSettings;
    return this;
  }

  public MuleMavenPluginClientBuilder withUserProperties(Properties userProperties) {
    this.userProperties = userProperties;
    return this;
  }

  public MuleMavenPluginClientBuilder withActiveProfiles(List<String> activeProfiles) {
    this.activeProfiles = activeProfiles;
    return this;
  }

  public MuleMavenPluginClientBuilder withInactiveProfiles(List<String> inactiveProfiles) {
    this.inactiveProfiles = inactiveProfiles;
    return this;
  }

  public MavenClient build() {
    MavenConfiguration.MavenConfigurationBuilder configuration = MavenConfiguration.newMavenConfigurationBuilder()
        .localMavenRepositoryLocation(localRepository)
        .userProperties(userProperties)
        .activeProfiles(activeProfiles)
        .inactiveProfiles(inactiveProfiles);
    // Added one by one, in list order.
    remoteRepositories.forEach(configuration::remoteRepository);
    // A settings file is passed on only where it exists, as Maven itself does.
    if (userSettings != null && userSettings.isFile()) {
      configuration.userSettingsLocation(userSettings);
    }
    if (globalSettings != null && globalSettings.isFile()) {
      configuration.globalSettingsLocation(globalSettings);
    }
    log.debug("Resolving from " + localRepository + " and " + remoteRepositories);
    // The provider is discovered through this plugin's own class loader, so its implementation
    // must be on the plugin's class path.
    return MavenClientProvider.discoverProvider(MuleMavenPluginClientBuilder.class.getClassLoader())
        .createMavenClient(configuration.build());
  }
}
