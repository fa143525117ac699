/*
 * Builds Mule policy template descriptors from a folder holding an extracted template.
 */
package com.garletia.mule.runtime.gw.policies.template.provider;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import org.mule.runtime.api.deployment.meta.MulePolicyModel;
import org.mule.runtime.deployment.model.api.artifact.ArtifactDescriptorFactoryProvider;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.AbstractArtifactDescriptorFactory;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorCreateException;

public class GatewayPolicyTemplateDescriptorFactory {

  /**
   * Created once per instance from Mule's artifact descriptor factory provider and reused for
   * every create call.
   */
  private final AbstractArtifactDescriptorFactory<MulePolicyModel, PolicyTemplateDescriptor> delegate =
    ArtifactDescriptorFactoryProvider.artifactDescriptorFactoryProvider().createPolicyTemplateDescriptorFactory();

  /**
   * Passes its arguments straight to the Mule factory, so an ArtifactDescriptorCreateException
   * from a bad folder reaches the caller; PolicyTemplateProvider always passes Optional.empty()
   * for the properties.
   */
  public PolicyTemplateDescriptor create(File artifactFolder,
                                         Optional<Properties> deploymentProperties)
    throws ArtifactDescriptorCreateException {
    return delegate.create(artifactFolder, deploymentProperties);
  }

}
