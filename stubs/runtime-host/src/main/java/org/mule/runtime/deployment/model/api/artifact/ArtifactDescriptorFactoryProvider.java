// Stand-in for the runtime host's provider of artifact descriptor factories: the policy template one reads a template's
// mule-artifact.json (name, minMuleVersion).
package org.mule.runtime.deployment.model.api.artifact;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.deployment.meta.MulePolicyModel;
import org.mule.runtime.api.deployment.persistence.AbstractMuleArtifactModelJsonSerializer;
import org.mule.runtime.api.deployment.persistence.MulePolicyModelJsonSerializer;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.AbstractArtifactDescriptorFactory;

public class ArtifactDescriptorFactoryProvider {

  private static final ArtifactDescriptorFactoryProvider INSTANCE = new ArtifactDescriptorFactoryProvider();

  public static ArtifactDescriptorFactoryProvider artifactDescriptorFactoryProvider() {
    return INSTANCE;
  }

  public AbstractArtifactDescriptorFactory<MulePolicyModel, PolicyTemplateDescriptor> createPolicyTemplateDescriptorFactory() {
    return new AbstractArtifactDescriptorFactory<MulePolicyModel, PolicyTemplateDescriptor>(null, null) {

      @Override
      protected ArtifactType getArtifactType() {
        return ArtifactType.POLICY;
      }

      @Override
      protected void doDescriptorConfig(MulePolicyModel model, PolicyTemplateDescriptor descriptor, File artifactLocation) {
        if (model.getMinMuleVersion() != null) {
          descriptor.setMinMuleVersion(new MuleVersion(model.getMinMuleVersion()));
        }
      }

      @Override
      protected PolicyTemplateDescriptor createArtifactDescriptor(File artifactLocation, String name,
                                                                  Optional<Properties> deploymentProperties) {
        return new PolicyTemplateDescriptor(name);
      }

      @Override
      protected AbstractMuleArtifactModelJsonSerializer<MulePolicyModel> getMuleArtifactModelJsonSerializer() {
        return new MulePolicyModelJsonSerializer();
      }
    };
  }
}
