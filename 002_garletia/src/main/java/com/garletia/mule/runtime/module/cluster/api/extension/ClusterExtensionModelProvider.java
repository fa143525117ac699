/*
 * Exposes the cluster extension model as a single cached instance. The first getExtensionModel
 * call creates a loader instance and builds the declarer through ClusterExtensionModelDeclarer. It
 * then loads the model using this class's class loader and a null DSL resolving context.
 */
package com.garletia.mule.runtime.module.cluster.api.extension;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionModelLoader;
import org.mule.runtime.extension.api.loader.ExtensionModelLoadingRequest;

@NoInstantiate
public final class ClusterExtensionModelProvider extends ExtensionModelLoader {

  /**
   * LazyValue runs the supplier on the first get only and returns the same model on every later
   * call.
   */
  private static final LazyValue<ExtensionModel> EXTENSION_MODEL =
      new LazyValue<>(() -> {
        ClusterExtensionModelProvider clusterExtensionModelLoader = new ClusterExtensionModelProvider();
        return clusterExtensionModelLoader
            .loadExtensionModel(new ClusterExtensionModelDeclarer().createExtensionModel(),
                                ExtensionModelLoadingRequest.builder(ClusterExtensionModelProvider.class.getClassLoader(),
                                                                     DslResolvingContext.nullDslResolvingContext())
                                    .build());
      });

  /**
   * Empty because the declaration is passed to loadExtensionModel prebuilt.
   */
  @Override
  protected void declareExtension(ExtensionLoadingContext context) {}

  @Override
  public String getId() {
    return "cluster";
  }

  public static ExtensionModel getExtensionModel() {
    return EXTENSION_MODEL.get();
  }
}
