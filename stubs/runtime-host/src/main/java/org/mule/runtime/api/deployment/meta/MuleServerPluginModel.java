// Stand-in for the runtime host's server plugin model.
package org.mule.runtime.api.deployment.meta;

public class MuleServerPluginModel extends AbstractMuleArtifactModel {

  private String pluginClassName;

  public String getPluginClassName() { return pluginClassName; }

  public static class MuleServerPluginModelBuilder {

    private final MuleServerPluginModel model = new MuleServerPluginModel();

    public MuleServerPluginModelBuilder setName(String name) { model.name = name; return this; }

    public MuleServerPluginModelBuilder setMinMuleVersion(String minMuleVersion) { model.minMuleVersion = minMuleVersion; return this; }

    public MuleServerPluginModelBuilder setRequiredProduct(Product requiredProduct) { model.requiredProduct = requiredProduct; return this; }

    public MuleServerPluginModelBuilder withClassLoaderModelDescriptorLoader(MuleArtifactLoaderDescriptor loader) {
      model.classLoaderModelLoaderDescriptor = loader;
      return this;
    }

    public MuleServerPluginModelBuilder withBundleDescriptorLoader(MuleArtifactLoaderDescriptor loader) {
      model.bundleDescriptorLoader = loader;
      return this;
    }

    public MuleServerPluginModelBuilder withPluginClassName(String pluginClassName) {
      model.pluginClassName = pluginClassName;
      return this;
    }

    public MuleServerPluginModel build() { return model; }
  }
}
