/*
 * Loads the cluster extension model once and shares it. The LazyValue runs the declarer and a
 * loader on the first getExtensionModel call, then returns the cached model on every later call.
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
   * The loading request uses this class's class loader and a null DSL resolving context.
   */
  private static final LazyValue<ExtensionModel> EXTENSION_MODEL = new LazyValue<>(() -> {

    final ExtensionModelLoader loader = new ClusterExtensionModelProvider();

    return loader.loadExtensionModel(new ClusterExtensionModelDeclarer().createExtensionModel(),
                                     ExtensionModelLoadingRequest.builder(ClusterExtensionModelProvider.class.getClassLoader(),
                                                                          DslResolvingContext.nullDslResolvingContext())
                                         .build());
  });

  /**
   * Left empty because the declaration is already built and passed directly to loadExtensionModel
   * in EXTENSION_MODEL.
   */
  @Override
  protected void declareExtension(ExtensionLoadingContext context) {

  }

  @Override
  public String getId() {
    return "cluster";
  }

  public static ExtensionModel getExtensionModel() {
    return EXTENSION_MODEL.get();
  }

}
