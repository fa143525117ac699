/*
 * Tells the DSL parser how to build the three elements of the cluster namespace. cluster-config
 * becomes a ClusterConfigExtension, and performance-store-profile and reliable-store-profile
 * become their matching profile classes. The license check runs in the constructor, so it happens
 * when the provider is created, before init or getComponentBuildingDefinitions can be called.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import static com.garletia.mule.runtime.module.cluster.internal.config.ClusterXmlNamespaceInfoProvider.CLUSTER_NAMESPACE;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromChildConfiguration;
import static org.mule.runtime.dsl.api.component.TypeDefinition.fromType;

import com.garletia.mule.runtime.core.internal.config.license.MuleEmbeddedLicenseCheck;

import java.util.Arrays;
import java.util.List;

import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;

/**
 * {@link ComponentBuildingDefinitionProvider} for cluster configuration
 */
public class ClusterBuildingDefinitionProvider implements ComponentBuildingDefinitionProvider {

  public ClusterBuildingDefinitionProvider() {
    // The check is given this class's own class loader. Anything it throws leaves the constructor,
    // and no provider is created.
    MuleEmbeddedLicenseCheck.checkLicense(getClass().getClassLoader());
  }

  /**
   * Nothing needs preparing, because the definitions are rebuilt on each call to
   * getComponentBuildingDefinitions.
   */
  @Override
  public void init() {

  }

  @Override
  public List<ComponentBuildingDefinition> getComponentBuildingDefinitions() {
    // For cluster-config, the nested child element whose built object is a ClusterStoreProfile is
    // passed to setClusterStoreProfile. The two profile elements have no attributes or children
    // mapped.
    return Arrays.asList(new ComponentBuildingDefinition.Builder()
        .withNamespace(CLUSTER_NAMESPACE).withIdentifier("cluster-config")
        .withTypeDefinition(fromType(ClusterConfigExtension.class))
        .withSetterParameterDefinition("clusterStoreProfile",
                                       fromChildConfiguration(ClusterStoreProfile.class)
                                           .build())
        .build(),
                         new ComponentBuildingDefinition.Builder()
                             .withNamespace(CLUSTER_NAMESPACE).withIdentifier("performance-store-profile")
                             .withTypeDefinition(fromType(PerformanceStoreProfile.class)).build(),
                         new ComponentBuildingDefinition.Builder()
                             .withNamespace(CLUSTER_NAMESPACE).withIdentifier("reliable-store-profile")
                             .withTypeDefinition(fromType(ReliableStoreProfile.class)).build());
  }

}
