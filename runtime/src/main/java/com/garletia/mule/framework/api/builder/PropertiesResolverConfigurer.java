package com.garletia.mule.framework.api.builder;

import java.util.Map;

/**
 * Configures the properties resolver of a deployable artifact.
 */
public interface PropertiesResolverConfigurer {

  /**
   * Inline configuration of artifact properties passed as key,value
   * 
   * @param artifactProperties key value of artifact properties
   * 
   * @return the same {@link PropertiesResolverConfigurer} instance.
   */
  PropertiesResolverConfigurer withArtifactProperties(Map<String, String> artifactProperties);

}
