package com.garletia.mule.framework.api.builder;

import com.garletia.mule.framework.api.MuleFramework;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.mule.api.annotation.NoImplement;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

/**
 * API used to configure the deployment of a Mule application on top of the framework. Provides methods for configuration of Mule
 * applications to be standard Mule runtime applications.
 */
@NoImplement
public interface FrameworkApplicationConfigurer extends FrameworkDeployableArtifactConfigurer<FrameworkApplicationConfigurer> {

  /**
   * Add a list of application resources to be taken in account with this application.
   *
   * @param resources the resources paths
   *
   * @return the same {@link FrameworkApplicationConfigurer} instance.
   */
  FrameworkApplicationConfigurer withResources(List<Path> resources);

  /**
   * Creates a builder to define a plugin to execute in this application.
   *
   * @param groupId the plugin group id.
   * @param pluginName the plugin name.
   * @param pluginVersion the plugin version.
   *
   * @return the {@link PluginBuilder} to configure the plugin.
   */
  PluginBuilder withPlugin(String groupId, String pluginName, String pluginVersion);

  /**
   * Adds the domain to be used by the application.
   *
   * @param domain the {@link Function} with a {@link BundleDescriptor} as argument and a {@link MuleFramework} result with the
   *        BundleDescriptor provided
   * @return the same {@link FrameworkApplicationConfigurer} instance.
   */
  FrameworkApplicationConfigurer withDomain(Function<BundleDescriptor, MuleFramework> domain);
}
