package com.garletia.mule.framework.api.builder;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.dsl.api.ConfigResource;
import org.w3c.dom.Document;

/**
 * API used to configure the new set of Mule sources to be refreshed within a running
 * {@link com.garletia.mule.framework.api.MuleFramework}. Provides single methods for configuration of Mule sources to be
 * refreshed.
 */
@NoImplement
public interface FrameworkRefreshConfigurer {

  /**
   * Add the list of artifact sources to be configured.
   *
   * @param muleSources the list of artifact sources to be deployed. Non null. If it is not empty, it will be validated.
   *
   * @return the same {@link FrameworkRefreshConfigurer} instance.
   */
  FrameworkRefreshConfigurer withMuleSources(Collection<ConfigResource> muleSources);

  /**
   * Add the list of pre parsed Mule config files with the source code of the flow configurations in string format.
   *
   * @param configDocuments the documents with the flow definitions to be deployed. Non null. If it is not empty, it will be
   *        validated.
   * @return the same {@link FrameworkRefreshConfigurer} instance.
   */
  FrameworkRefreshConfigurer withConfigDocuments(Map<String, Document> configDocuments);

  /**
   * Add the path to the directory containing the compiled java classes to be loaded if any platform component is used by the
   * current flows. If a dependency is found it will be loaded in a specific ClassLoader
   * 
   * @param pathToClasses the directory containing the compiled java classes
   * 
   * @return the same {@link FrameworkRefreshConfigurer} instance.
   */
  FrameworkRefreshConfigurer withJavaClasses(Path pathToClasses);
}
