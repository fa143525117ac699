// Stand-in for the runtime host's descriptor factory base.
package org.mule.runtime.module.artifact.api.descriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.deployment.meta.AbstractMuleArtifactModel;
import org.mule.runtime.api.deployment.persistence.AbstractMuleArtifactModelJsonSerializer;

/**
 * Reads the artifact's META-INF/mule-artifact/mule-artifact.json, builds the descriptor with the model's name and the
 * artifact folder as root, then lets the subclass copy its own fields. Loader repositories are not consulted.
 */
public abstract class AbstractArtifactDescriptorFactory<M extends AbstractMuleArtifactModel, T extends ArtifactDescriptor>
    implements ArtifactDescriptorFactory<T> {

  protected final DescriptorLoaderRepository descriptorLoaderRepository;
  protected final ArtifactDescriptorValidatorBuilder artifactDescriptorValidatorBuilder;

  public AbstractArtifactDescriptorFactory(DescriptorLoaderRepository descriptorLoaderRepository,
                                           ArtifactDescriptorValidatorBuilder artifactDescriptorValidatorBuilder) {
    this.descriptorLoaderRepository = descriptorLoaderRepository;
    this.artifactDescriptorValidatorBuilder = artifactDescriptorValidatorBuilder;
  }

  @Override
  public T create(File artifactFolder, Optional<Properties> deploymentProperties) throws ArtifactDescriptorCreateException {
    File descriptorFile = new File(artifactFolder, ArtifactDescriptor.MULE_ARTIFACT_JSON_DESCRIPTOR_LOCATION);
    if (!descriptorFile.exists()) {
      throw new ArtifactDescriptorCreateException("Artifact descriptor does not exist: " + descriptorFile);
    }
    M model;
    try {
      model = getMuleArtifactModelJsonSerializer().deserialize(Files.readString(descriptorFile.toPath()));
    } catch (IOException | RuntimeException e) {
      throw new ArtifactDescriptorCreateException("Cannot read artifact descriptor: " + descriptorFile, e);
    }
    T descriptor = createArtifactDescriptor(artifactFolder, model.getName(), deploymentProperties);
    descriptor.setRootFolder(artifactFolder);
    doDescriptorConfig(model, descriptor, artifactFolder);
    return descriptor;
  }

  protected abstract ArtifactType getArtifactType();

  protected abstract void doDescriptorConfig(M artifactModel, T descriptor, File artifactLocation);

  protected abstract T createArtifactDescriptor(File artifactLocation, String name, Optional<Properties> deploymentProperties);

  protected abstract AbstractMuleArtifactModelJsonSerializer<M> getMuleArtifactModelJsonSerializer();
}
