/*
 * Builds the Kryo serializer extension model once, on first request, and hands the same instance
 * to every caller of getExtensionModel. The lazy value creates a declarer and a separate provider
 * instance, then passes the declarer's model to the inherited loadExtensionModel together with a
 * request built from this class's class loader and a null DSL resolving context. declareExtension
 * contributes nothing, so the declarer supplies all model content.
 */
package com.garletia.mule.runtime.module.serialization.kryo.api.extension.provider;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionModelLoader;
import org.mule.runtime.extension.api.loader.ExtensionModelLoadingRequest;

@NoInstantiate
public class KryoSerializerEeExtensionModelProvider extends ExtensionModelLoader {

  /**
   * Construction is deferred until the first get, so loading happens only when a caller first asks
   * for the model.
   */
  private static final LazyValue<ExtensionModel> EXTENSION_MODEL = new LazyValue<>(
                                                                                   () -> {
                                                                                     KryoSerializerEeExtensionModelDeclarer declarer =
                                                                                         new KryoSerializerEeExtensionModelDeclarer();
                                                                                     // A fresh instance is needed because
                                                                                     // loadExtensionModel is an instance method and this
                                                                                     // static initializer has no enclosing instance to
                                                                                     // call it on.
                                                                                     KryoSerializerEeExtensionModelProvider extensionModelProvider =
                                                                                         new KryoSerializerEeExtensionModelProvider();

                                                                                     return extensionModelProvider
                                                                                         .loadExtensionModel(declarer
                                                                                             .createExtensionModel(),
                                                                                                             ExtensionModelLoadingRequest
                                                                                                                 .builder(KryoSerializerEeExtensionModelProvider.class
                                                                                                                     .getClassLoader(),
                                                                                                                          DslResolvingContext
                                                                                                                              .nullDslResolvingContext())
                                                                                                                 .build());
                                                                                   });

  @Override
  protected void declareExtension(ExtensionLoadingContext context) {
    // Do nothing, there is not additional model information to add besides the ExtensionModel itself.
  }

  @Override
  public String getId() {
    // Returned as this loader's identifier.
    return "kryo";
  }

  public static ExtensionModel getExtensionModel() {
    return EXTENSION_MODEL.get();
  }
}
