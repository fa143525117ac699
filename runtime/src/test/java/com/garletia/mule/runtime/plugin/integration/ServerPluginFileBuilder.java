/*
 * Builds server plugin zip artifacts for tests. On top of what the base builder packages, it adds
 * a JSON descriptor generated from a server plugin model. The model carries the builder's id as
 * its name, a minimum Mule version, a required product, "mule" loaders and the chosen plugin class
 * name. withPluginClassName goes through checkImmutable before it stores the class name.
 */
package com.garletia.mule.runtime.plugin.integration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.deployment.meta.MuleArtifactLoaderDescriptor;
import org.mule.runtime.api.deployment.meta.MuleServerPluginModel;
import org.mule.runtime.api.deployment.meta.Product;
import org.mule.runtime.api.deployment.persistence.MuleServerPluginModelJsonSerializer;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.runtime.module.artifact.builder.AbstractArtifactFileBuilder;
import org.mule.tck.ZipUtils;

public class ServerPluginFileBuilder extends AbstractArtifactFileBuilder<ServerPluginFileBuilder> {

  private Properties properties = new Properties();
  private String pluginClassName;

  public ServerPluginFileBuilder(String id) {
    super(id);
  }

  public ServerPluginFileBuilder(ServerPluginFileBuilder source) {
    super(source);
  }

  /**
   * Besides the base copy, this constructor copies the source's properties into this builder's own
   * map.
   */
  public ServerPluginFileBuilder(String id, ServerPluginFileBuilder source) {
    super(id, source);
    properties.putAll(source.properties);
  }

  @Override
  protected ServerPluginFileBuilder getThis() {
    return this;
  }

  public ServerPluginFileBuilder withPluginClassName(String className) {
    checkImmutable();
    this.pluginClassName = className;
    return this;
  }

  /**
   * Returns one resource: the generated descriptor, stored at the standard artifact JSON
   * descriptor location inside the zip.
   */
  protected List<ZipUtils.ZipResource> getCustomResources() throws IOException {
    List<ZipUtils.ZipResource> customResources = new LinkedList<>();
    Path serviceDescriptor = createJsonDescriptorFile();
    customResources.add(new ZipUtils.ZipResource(serviceDescriptor.toAbsolutePath().toString(),
                                                 ArtifactDescriptor.MULE_ARTIFACT_JSON_DESCRIPTOR_LOCATION));
    return customResources;
  }

  private Path createJsonDescriptorFile() throws IOException {
    // The file name is the artifact id followed by "plugin.json". For example, id "dummy" gives
    // dummyplugin.json in the temp folder.
    final Path serverPluginDescriptor = getTempFolder().resolve(getArtifactId() + "plugin.json");
    MuleServerPluginModel.MuleServerPluginModelBuilder serviceModelBuilder =
        new MuleServerPluginModel.MuleServerPluginModelBuilder();

    serviceModelBuilder
        .setName(getArtifactId())
        .setMinMuleVersion("4.0.0")
        .setRequiredProduct(Product.MULE_EE);

    // Both the class loader model loader and the bundle descriptor loader use the "mule" id with
    // no attributes.
    serviceModelBuilder.withClassLoaderModelDescriptorLoader(new MuleArtifactLoaderDescriptor("mule", Collections.emptyMap()));
    serviceModelBuilder.withBundleDescriptorLoader(new MuleArtifactLoaderDescriptor("mule", Collections.emptyMap()));

    serviceModelBuilder.withPluginClassName(pluginClassName);

    final String serviceDescriptorContent = new MuleServerPluginModelJsonSerializer().serialize(serviceModelBuilder.build());
    // A write failure is rethrown as the unchecked MuleRuntimeException.
    try {
      Files.writeString(serverPluginDescriptor, serviceDescriptorContent);
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }

    return serverPluginDescriptor;
  }

  /**
   * This artifact type has no config file, so null is returned.
   */
  public String getConfigFile() {
    return null;
  }

  /**
   * The classifier is taken from the SERVER_PLUGIN artifact type.
   */
  public String getClassifier() {
    return ArtifactType.SERVER_PLUGIN.getMavenArtifactClassifier();
  }
}
