package com.garletia.mule.runtime.module.serialization.kryo.api.extension.provider;

import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;

/**
 * Declares the {@code kryo} extension: it brings the Kryo object serializer and no operations.
 */
public class KryoSerializerEeExtensionModelDeclarer {

  public ExtensionDeclarer createExtensionModel() {
    // Only name, description, version and vendor are declared; no operations, sources or
    // configurations are added.
    return new ExtensionDeclarer()
        .named("kryo")
        .describedAs("Kryo object serializer")
        .onVersion("1.0.0")
        .fromVendor("Garletia");
  }
}
