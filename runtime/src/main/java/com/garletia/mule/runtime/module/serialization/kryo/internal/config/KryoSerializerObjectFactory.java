/*
 * Builds the Kryo object serializer from configuration, using the compression mode set on this
 * factory (no compression unless set) and passing on the injected class loader repository and Mule
 * context.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.config;

import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.compression.KryoCompressionMode;

import jakarta.inject.Inject;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.dsl.api.component.AbstractComponentFactory;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

public class KryoSerializerObjectFactory extends AbstractComponentFactory<KryoObjectSerializer> {

  private KryoCompressionMode compressionMode = KryoCompressionMode.NONE;
  @Inject
  private ClassLoaderRepository classLoaderRepository;
  @Inject
  private MuleContext muleContext;

  @Override
  public KryoObjectSerializer doGetObject() throws Exception {
    KryoObjectSerializer kryoObjectSerializer = new KryoObjectSerializer(compressionMode);
    // The serializer is created here rather than by injection, so its @Inject setters are called
    // by hand; initialise is not called in this method.
    kryoObjectSerializer.setClassLoaderRepository(classLoaderRepository);
    kryoObjectSerializer.setMuleContext(muleContext);
    return kryoObjectSerializer;
  }

  public void setCompressionMode(KryoCompressionMode compressionMode) {
    this.compressionMode = compressionMode;
  }

  public KryoCompressionMode getCompressionMode() {
    return compressionMode;
  }
}
