/*
 * Registers one XML namespace that maps the cluster prefix to the cluster schema URI.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import java.util.Collection;
import java.util.Collections;

import org.mule.runtime.dsl.api.xml.XmlNamespaceInfo;
import org.mule.runtime.dsl.api.xml.XmlNamespaceInfoProvider;

public class ClusterXmlNamespaceInfoProvider implements XmlNamespaceInfoProvider {

  /**
   * ClusterBuildingDefinitionProvider tags its elements with this same constant, so the namespace
   * and the element definitions stay in step.
   */
  public static final String CLUSTER_NAMESPACE = "cluster";

  @Override
  public Collection<XmlNamespaceInfo> getXmlNamespacesInfo() {
    return Collections.singletonList(new XmlNamespaceInfo() {

      @Override
      public String getNamespaceUriPrefix() {
        return "http://www.garletia.org/schema/mule/ee/cluster";
      }

      @Override
      public String getNamespace() {
        return CLUSTER_NAMESPACE;
      }
    });
  }
}
