package com.garletia.mule.framework.api.builder;

import org.mule.api.annotation.NoImplement;

/**
 * An API to specify plugin requirements for a standard application.
 */
@NoImplement
public interface PluginBuilder {

  /**
   * Adds an additional dependency where this plugin depends.
   *
   * @param groupId group id of the plugin dependency
   * @param artifactId artifact id of the plugin dependency
   * @param version version of the plugin dependency
   *
   * @return the {@link PluginBuilder} built.
   */
  PluginBuilder withAdditionalDependency(String groupId, String artifactId, String version);

  /**
   * Adds an additional dependency where this plugin depends.
   *
   * @param groupId group id of the plugin dependency
   * @param artifactId artifact id of the plugin dependency
   * @param version version of the plugin dependency
   * @param classifier classifier of the plugin dependency
   *
   * @return the {@link PluginBuilder} built.
   */
  PluginBuilder withAdditionalDependency(String groupId, String artifactId, String version, String classifier);

  /**
   * Completes the global plugin definition. Returns the same {@link FrameworkApplicationConfigurer} instance for further
   * application configuration or plugin definition.
   *
   * @return the {@link FrameworkApplicationConfigurer} plugin is being built for.
   */
  FrameworkApplicationConfigurer buildPlugin();

}
