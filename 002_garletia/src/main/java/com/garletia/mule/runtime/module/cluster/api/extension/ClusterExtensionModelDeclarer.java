/*
 * Builds the declaration of the "cluster" extension, without loading it into a model.
 * createExtensionModel sets the extension's name, version, category, supported Java versions and
 * XML DSL (prefix, namespace, schema file and location), then calls declareClusterConfig. That
 * method adds a cluster-config construct and registers a store-profile base type with two
 * subtypes. It also gives the construct an optional cluster-store-profile parameter of that base
 * type. Metadata for all three types comes from their Java classes through createType.
 */
package com.garletia.mule.runtime.module.cluster.api.extension;

import com.garletia.mule.runtime.module.cluster.internal.config.ClusterStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.PerformanceStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.ReliableStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.dsl.ClusterDslConstants;

import java.util.Arrays;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.declaration.fluent.ConstructDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.core.api.extension.provider.MuleExtensionModelProvider;
import org.mule.runtime.core.internal.extension.CustomBuildingDefinitionProviderModelProperty;
import org.mule.runtime.extension.api.ExtensionConstants;
import org.mule.runtime.extension.api.util.XmlModelUtils;
import org.mule.sdk.api.stereotype.MuleStereotypes;

class ClusterExtensionModelDeclarer {

  /**
   * Returns the declarer itself, so the caller can hand it to an extension loader; the same
   * runtime version serves as both the extension version and the schema version.
   */
  ExtensionDeclarer createExtensionModel() {
    ExtensionDeclarer extensionDeclarer = new ExtensionDeclarer()
        .named("cluster")
        .describedAs("Mule Runtime and Integration Platform: Cluster components")
        .onVersion(MuleExtensionModelProvider.MULE_VERSION)
        .fromVendor("MuleSoft, Inc.")
        .withCategory(Category.SELECT)
        .supportingJavaVersions(ExtensionConstants.ALL_SUPPORTED_JAVA_VERSIONS)
        .withModelProperty(new CustomBuildingDefinitionProviderModelProperty())
        .withXmlDsl(
                    XmlDslModel.builder()
                        .setPrefix("cluster")
                        .setNamespace(ClusterDslConstants.CLUSTER_EE_NAMESPACE)
                        .setSchemaVersion(MuleExtensionModelProvider.MULE_VERSION)
                        .setXsdFileName("mule-cluster.xsd")
                        .setSchemaLocation(XmlModelUtils.buildSchemaLocation("cluster",
                                                                             ClusterDslConstants.CLUSTER_EE_NAMESPACE))
                        .build());

    // Runs after the XML DSL is set, adding the construct and types to the same declarer instance
    // that is returned.
    declareClusterConfig(extensionDeclarer);

    return extensionDeclarer;
  }

  private void declareClusterConfig(ExtensionDeclarer extensionDeclarer) {
    ConstructDeclarer clusterConfig = extensionDeclarer.withConstruct("cluster-config")
        .describedAs("Cluster configuration for this application.")
        .withStereotype(MuleStereotypes.CONFIGURATION_ELEMENT);

    // Marks cluster-config as not definable at top level.
    clusterConfig.getDeclaration().setAllowsTopLevelDefinition(false);

    // The three profile types are registered before being linked as subtypes, so each one is a
    // known type of the extension.
    ObjectType clusterStoreProfileType = createType(ClusterStoreProfile.class);
    extensionDeclarer.withType(clusterStoreProfileType);

    ObjectType performanceStoreProfileType = createType(PerformanceStoreProfile.class);
    extensionDeclarer.withType(performanceStoreProfileType);

    ObjectType reliableStoreProfileType = createType(ReliableStoreProfile.class);
    extensionDeclarer.withType(reliableStoreProfileType);

    // Lets any parameter typed as the base profile accept either the performance or the reliable
    // profile, for example a performance profile written inline.
    extensionDeclarer.withSubTypes(clusterStoreProfileType,
                                   Arrays.<MetadataType>asList(performanceStoreProfileType, reliableStoreProfileType));

    // The profile can only be written inline inside cluster-config; references and top-level
    // definitions are turned off, so it cannot be a shared global element.
    clusterConfig.onDefaultParameterGroup()
        .withOptionalParameter("cluster-store-profile")
        .describedAs("Cluster store profile optimized for performance. Avoid queue message distribution and avoid object store replication.")
        .ofType(clusterStoreProfileType)
        .withDsl(ParameterDslConfiguration.builder()
            .allowsInlineDefinition(true)
            .allowsReferences(false)
            .allowTopLevelDefinition(false)
            .build());
  }

  /**
   * Produces a Java-format object type whose id is the class's fully qualified name and which
   * carries a class information annotation for that class.
   */
  private static ObjectType createType(Class<?> clazz) {
    return BaseTypeBuilder.create(MetadataFormat.JAVA)
        .objectType()
        .id(clazz.getName())
        .with(new ClassInformationAnnotation(clazz))
        .build();
  }
}
