/*
 * Supplies one shared Kryo serializer extension model. A static lazy value builds it on the first
 * request by running this loader over the declaration from KryoSerializerEeExtensionModelDeclarer,
 * and getExtensionModel hands back that cached model.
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
   * The lambda runs on the first get call only, using this class's class loader and a null DSL
   * resolving context.
   */
  private static final LazyValue<ExtensionModel> EXTENSION_MODEL = new LazyValue<>(() -> {
    return new KryoSerializerEeExtensionModelProvider().loadExtensionModel(new KryoSerializerEeExtensionModelDeclarer().createExtensionModel(),
                                                                           ExtensionModelLoadingRequest.builder(KryoSerializerEeExtensionModelProvider.class.getClassLoader(),
                                                                                   DslResolvingContext.nullDslResolvingContext()).build());
  });

  /**
   * Empty: every declaration comes from the declarer passed to loadExtensionModel in
   * EXTENSION_MODEL.
   */
  @Override
  protected void declareExtension(ExtensionLoadingContext context) {}

  @Override
  public String getId() {
    return "kryo";
  }

  /**
   * Repeated calls return the same model that EXTENSION_MODEL built once.
   */
  public static ExtensionModel getExtensionModel() {
    return EXTENSION_MODEL.get();
  }
}
