// Stand-in for the runtime host's request to validate a deployed plugin's license: what the plugin declares.
package org.mule.runtime.module.license.api;

public class PluginLicenseValidationRequest {

  private final String pluginName;
  private final String pluginVersion;
  private final String pluginProvider;
  private final String entitlement;
  private final boolean allowsEvaluation;
  private final ClassLoader pluginClassLoader;
  private final ClassLoader artifactClassLoader;

  public PluginLicenseValidationRequest(String pluginName, String pluginVersion, String pluginProvider, String entitlement,
                                        boolean allowsEvaluation, ClassLoader pluginClassLoader,
                                        ClassLoader artifactClassLoader) {
    this.pluginName = pluginName;
    this.pluginVersion = pluginVersion;
    this.pluginProvider = pluginProvider;
    this.entitlement = entitlement;
    this.allowsEvaluation = allowsEvaluation;
    this.pluginClassLoader = pluginClassLoader;
    this.artifactClassLoader = artifactClassLoader;
  }

  public String getPluginName() {
    return pluginName;
  }

  public String getPluginVersion() {
    return pluginVersion;
  }

  public String getPluginProvider() {
    return pluginProvider;
  }

  public String getEntitlement() {
    return entitlement;
  }

  public boolean isAllowsEvaluation() {
    return allowsEvaluation;
  }

  public ClassLoader getPluginClassLoader() {
    return pluginClassLoader;
  }

  public ClassLoader getArtifactClassLoader() {
    return artifactClassLoader;
  }
}
