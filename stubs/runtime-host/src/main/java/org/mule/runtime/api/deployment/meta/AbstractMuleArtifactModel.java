// Stand-in for the runtime host's artifact model (mule-artifact.json content).
package org.mule.runtime.api.deployment.meta;

public abstract class AbstractMuleArtifactModel {

  protected String name;
  protected String minMuleVersion;
  protected Product requiredProduct;
  protected MuleArtifactLoaderDescriptor classLoaderModelLoaderDescriptor;
  protected MuleArtifactLoaderDescriptor bundleDescriptorLoader;

  public String getName() { return name; }

  public String getMinMuleVersion() { return minMuleVersion; }

  public Product getRequiredProduct() { return requiredProduct; }

  public MuleArtifactLoaderDescriptor getClassLoaderModelLoaderDescriptor() { return classLoaderModelLoaderDescriptor; }

  public MuleArtifactLoaderDescriptor getBundleDescriptorLoader() { return bundleDescriptorLoader; }
}
