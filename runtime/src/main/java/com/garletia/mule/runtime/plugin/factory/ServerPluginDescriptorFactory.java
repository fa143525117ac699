/*
 * Builds server-plugin descriptors from a plugin folder by reusing Mule's generic artifact
 * descriptor loading. It supplies only the server-plugin specifics: the artifact type, a JSON
 * serializer for the server-plugin model, a bare descriptor holding the name, and the step that
 * copies the plugin class name from the model. create logs the folder at info level before
 * delegating to the base class, which calls the protected hooks below.
 */
package com.garletia.mule.runtime.plugin.factory;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.deployment.meta.MuleServerPluginModel;
import org.mule.runtime.api.deployment.persistence.AbstractMuleArtifactModelJsonSerializer;
import org.mule.runtime.api.deployment.persistence.MuleServerPluginModelJsonSerializer;
import org.mule.runtime.module.artifact.api.descriptor.AbstractArtifactDescriptorFactory;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorCreateException;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorValidatorBuilder;
import org.mule.runtime.module.artifact.api.descriptor.DescriptorLoaderRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPluginDescriptorFactory
    extends AbstractArtifactDescriptorFactory<MuleServerPluginModel, ServerPluginDescriptor> {

  private static final Logger logger = LoggerFactory.getLogger(ServerPluginDescriptorFactory.class);
  /**
   * Package-visible constants: the descriptor file name, and property keys for the plugin class,
   * its enabled flag, and exported packages and resources.
   */
  static final String DESCRIPTOR_FILENAME = "mule-artifact.json";
  static final String PLUGIN_CLASS_NAME = "plugin.className";
  static final String PLUGIN_ENABLED = "plugin.enabled";
  static final String EXPORTED_CLASS_PACKAGES_PROPERTY = "artifact.export.classPackages";
  static final String EXPORTED_RESOURCE_PROPERTY = "artifact.export.resources";

  /**
   * Creates a new factory
   *
   * @param descriptorLoaderRepository         repository of descriptor loaders. Each descriptor identifies exactly which loader
   *                                           to use for parsing the descriptor content. Non null.
   * @param artifactDescriptorValidatorBuilder generates application model validator. Non null.
   */
  public ServerPluginDescriptorFactory(DescriptorLoaderRepository descriptorLoaderRepository,
                                       ArtifactDescriptorValidatorBuilder artifactDescriptorValidatorBuilder) {
    super(descriptorLoaderRepository, artifactDescriptorValidatorBuilder);
  }

  @Override
  protected ArtifactType getArtifactType() {
    return ArtifactType.SERVER_PLUGIN;
  }

  @Override
  public ServerPluginDescriptor create(File pluginFolder, Optional<Properties> properties)
      throws ArtifactDescriptorCreateException {
    // Logged once per call with the absolute path, so relative folders appear resolved in the log.
    logger.info("Creating plugin from folder " + pluginFolder.getAbsolutePath());

    return super.create(pluginFolder, properties);
  }

  @Override
  protected void doDescriptorConfig(MuleServerPluginModel artifactModel, ServerPluginDescriptor descriptor,
                                    File artifactLocation) {
    // Only the class name is taken from the model here; MulePluginFactory later loads this class
    // by name.
    descriptor.setClassName(artifactModel.getPluginClassName());
  }

  @Override
  protected ServerPluginDescriptor createArtifactDescriptor(File artifactLocation, String name,
                                         Optional<Properties> deploymentProperties) {
    // The folder and deployment properties are not used; the descriptor starts with only its name.
    return new ServerPluginDescriptor(name);
  }

  @Override
  protected AbstractMuleArtifactModelJsonSerializer<MuleServerPluginModel> getMuleArtifactModelJsonSerializer() {
    // A new serializer is created on each call.
    return new MuleServerPluginModelJsonSerializer();
  }

}
