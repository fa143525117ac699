/*
 * Registers parsers for the cluster XML elements; each one builds a bean and sets it as a property
 * on its parent bean.
 */
package com.garletia.mule.cluster.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

public class ClusterNamespaceHandler extends AbstractMuleNamespaceHandler {

    @Override
    public void init() {
        // cluster-config becomes the parent's extension property, and the profile elements nested
        // in it fill its clusterStoreProfile.
        registerBeanDefinitionParser("cluster-config", new ChildDefinitionParser("extension", ClusterConfigExtension.class));
        registerBeanDefinitionParser("performance-store-profile", new ChildDefinitionParser("clusterStoreProfile", PerformanceStoreProfile.class));
        registerBeanDefinitionParser("reliable-store-profile", new ChildDefinitionParser("clusterStoreProfile", ReliabileStoreProfile.class));
    }

}
