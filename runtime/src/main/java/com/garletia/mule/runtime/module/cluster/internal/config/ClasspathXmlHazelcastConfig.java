package com.garletia.mule.runtime.module.cluster.internal.config;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;

/**
 * Implementation of {@link HazelcastConfig} that loads the configuration from a XML file in the classpath
 */
public class ClasspathXmlHazelcastConfig implements HazelcastConfig {

  private String clusterConfigResource;

  /**
   * The file name is only stored here and is resolved against the classpath when createConfig
   * runs.
   */
  public ClasspathXmlHazelcastConfig(String hazelcastConfigFile) {
    this.clusterConfigResource = hazelcastConfigFile;
  }

  /**
   * The config passed in is ignored. Settings already applied to it, such as serialization, are
   * not carried into the config loaded from the XML file.
   */
  @Override
  public Config createConfig(Config serializationConfig) {
    return new ClasspathXmlConfig(clusterConfigResource);
  }
}
