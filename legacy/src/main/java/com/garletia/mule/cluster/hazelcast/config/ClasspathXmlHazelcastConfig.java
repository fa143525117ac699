/*
 * Builds the cluster config solely from a named XML resource loaded from the classpath.
 */
package com.garletia.mule.cluster.hazelcast.config;

import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;

public class ClasspathXmlHazelcastConfig implements HazelcastConfig
{

    private String  clusterConfigResource;

    public ClasspathXmlHazelcastConfig(String hazelcastConfigFile)
    {
        this.clusterConfigResource = hazelcastConfigFile;
    }

    /**
     * The supplied default config is ignored entirely; none of its settings carry over into the
     * returned one.
     */
    @Override
    public Config createConfig(Config defaultClusterConfig)
    {
        return new ClasspathXmlConfig(clusterConfigResource);
    }
}
