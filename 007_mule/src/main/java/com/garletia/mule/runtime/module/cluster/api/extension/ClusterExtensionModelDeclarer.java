/*
 * Builds the declaration for the "cluster" extension and its XML namespace, with a single
 * construct, cluster-config, that takes an optional store profile. createExtensionModel sets the
 * extension name, category, supported Java versions and XML DSL settings (prefix, namespace, XSD
 * file and schema location). It then hands the same declarer to declareClusterConfig, which adds
 * the construct, the profile types and their subtype link. The result is an unloaded declarer:
 * ClusterExtensionModelProvider passes it to a loader to turn it into a model.
 */
package com.garletia.mule.runtime.module.cluster.api.extension;

import com.garletia.mule.runtime.module.cluster.internal.config.ClusterStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.PerformanceStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.ReliableStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.dsl.ClusterDslConstants;

import java.util.Arrays;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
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
   * Returns the declarer rather than a built model, so callers must still run it through an
   * ExtensionModelLoader.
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
        .withXmlDsl(XmlDslModel.builder()
            .setPrefix("cluster")
            .setNamespace(ClusterDslConstants.CLUSTER_EE_NAMESPACE)
            .setSchemaVersion(MuleExtensionModelProvider.MULE_VERSION)
            .setXsdFileName("mule-cluster.xsd")
            .setSchemaLocation(XmlModelUtils.buildSchemaLocation("cluster", ClusterDslConstants.CLUSTER_EE_NAMESPACE))
            .build());

    // The construct and types go onto the same declarer before it is returned, so the caller gets
    // a complete declaration.
    declareClusterConfig(extensionDeclarer);

    return extensionDeclarer;
  }

  private void declareClusterConfig(ExtensionDeclarer extensionDeclarer) {
    final ConstructDeclarer clusterConfig = extensionDeclarer.withConstruct("cluster-config")
        .describedAs("Cluster configuration for this application.")
        .withStereotype(MuleStereotypes.CONFIGURATION_ELEMENT);


    // Rejects cluster-config as a top-level element in the XML.
    clusterConfig.getDeclaration().setAllowsTopLevelDefinition(false);

    // Each profile type is registered with withType so that the subtype link below refers to types
    // that belong to the model.
    ObjectType clusterStoreProfileType = createType(ClusterStoreProfile.class);
    extensionDeclarer.withType(clusterStoreProfileType);
    ObjectType performanceStoreProfileType = createType(PerformanceStoreProfile.class);
    extensionDeclarer.withType(performanceStoreProfileType);
    ObjectType reliableStoreProfileType = createType(ReliableStoreProfile.class);
    extensionDeclarer.withType(reliableStoreProfileType);
    // Makes the two concrete profiles subtypes of the base profile, so a parameter typed with the
    // base accepts either one.
    extensionDeclarer.withSubTypes(clusterStoreProfileType, Arrays.asList(performanceStoreProfileType, reliableStoreProfileType));
    // The DSL settings allow only an inline profile: no reference to a global element, and no
    // top-level definition.
    clusterConfig.onDefaultParameterGroup()
        .withOptionalParameter("cluster-store-profile")
        .describedAs("Cluster store profile optimized for performance. Avoid queue message distribution and avoid object store replication.")
        .ofType(clusterStoreProfileType)
        .withDsl(ParameterDslConfiguration.builder()
            .allowsInlineDefinition(true).allowsReferences(false).allowTopLevelDefinition(false)
            .build());
  }

  /**
   * The type id is the fully qualified class name, and ClassInformationAnnotation records the
   * source class on the type.
   */
  private static ObjectType createType(Class<?> clazz) {
    return BaseTypeBuilder.create(MetadataFormat.JAVA).objectType().id(clazz.getName())
        .with(new ClassInformationAnnotation(clazz)).build();
  }

}
