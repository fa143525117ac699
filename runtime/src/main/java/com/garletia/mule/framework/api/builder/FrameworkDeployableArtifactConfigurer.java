package com.garletia.mule.framework.api.builder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

/**
 * An API used to configure the deployment of a Mule application on top of the framework. Provides methods for configuration of
 * Mule applications to be standard Mule runtime applications.
 */
@NoImplement
public interface FrameworkDeployableArtifactConfigurer<C extends FrameworkDeployableArtifactConfigurer> {

  /**
   * Add the default behavior of creation of configurations.
   * 
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance
   */
  C withConfigurations();

  /**
   * Add configurations
   * 
   * @param configurationsConfigurer a {@code Consumer} of a {@link ConfigurationsCreationConfigurer}
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance
   */
  C withConfigurations(Consumer<ConfigurationsCreationConfigurer> configurationsConfigurer);

  /**
   * When used, disables DslElementValidation completely
   * 
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance
   */
  C disableDslValidations();

  /**
   * A configurer of the property resolver for this application
   *
   * @param applicationPropertyResolver - Configurer
   * 
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance
   */
  C withPropertiesResolver(Consumer<PropertiesResolverConfigurer> applicationPropertyResolver);

  /**
   * Add the list of artifact sources to be configured.
   *
   * @param muleSources the list of artifact sources to be deployed. Non null. If it is not empty, it will be validated.
   *
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance.
   */
  C withMuleSources(Collection<ConfigResource> muleSources);

  /**
   * Add the list of pre parsed Mule config files with the source code of the flow configurations in string format.
   *
   * @param configDocuments the documents with the flow definitions to be deployed. Non null. If it is not empty, it will be
   *        validated.
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance.
   */
  C withConfigDocuments(Map<String, Document> configDocuments);

  /**
   * Establish the directory to be used to validate the flows loaded by this application and deployments need to be set in the
   * same artifactId.
   * 
   * @param workingDir the directory containing the applications with the same artifact id setups
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance.
   */
  C withWorkingDirectory(Path workingDir);

  /**
   * Add the path to the directory containing the compiled java classes to be loaded for validation if any platform component is
   * used by the current flows. If a dependency is found it will be loaded in a specific ClassLoader for validation
   * 
   * @param pathToClasses the directory containing the compiled java classes
   * 
   * @return the same {@link FrameworkDeployableArtifactConfigurer} instance.
   */
  C withJavaClasses(Path pathToClasses);
}
