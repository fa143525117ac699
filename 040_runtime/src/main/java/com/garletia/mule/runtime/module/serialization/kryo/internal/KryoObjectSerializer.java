package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.garletia.mule.runtime.module.serialization.kryo.internal.compression.KryoCompressionMode;
import com.garletia.mule.runtime.module.serialization.kryo.internal.protocol.KryoSerializationProtocol;

import jakarta.inject.Inject;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.registry.IllegalDependencyInjectionException;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

/**
 * {@link ObjectSerializer} implementation which uses the Kryo framework. This {@link ObjectSerializer}
 * implementation provides two different {@link KryoSerializationProtocol} implementation, one for the internal Mule
 * use and another one for the external Mule users. See {@link ExternalKryoInstanceFactory} and {@link InternalKryoInstanceFactory}
 * for more details.
 */
public class KryoObjectSerializer extends AbstractComponent implements ObjectSerializer, Initialisable {

  private final KryoCompressionMode compressionMode;
  /**
   * Volatile so that protocols assigned during initialise are visible to threads calling the
   * getters afterwards.
   */
  private volatile KryoSerializationProtocol externalKryoSerializationProtocol;
  private volatile KryoSerializationProtocol internalKryoSerializationProtocol;
  private ClassLoaderRepository classLoaderRepository;
  private MuleContext muleContext;

  /**
   * Creates a new instance using {@link KryoCompressionMode#NONE}
   */
  public KryoObjectSerializer() {
    this(KryoCompressionMode.NONE);
  }

  /**
   * {@link KryoObjectSerializer} constructor.
   *
   * @param compressionMode the {@link KryoCompressionMode} that should be used for compression and decompression of content during serialization and
   *                        deserialization process.
   *
   */
  public KryoObjectSerializer(KryoCompressionMode compressionMode) {
    this.compressionMode = compressionMode;
  }

  @Override
  public SerializationProtocol getInternalProtocol() {
    // Returns null until initialise has run.
    return internalKryoSerializationProtocol;
  }

  @Override
  public SerializationProtocol getExternalProtocol() {
    return externalKryoSerializationProtocol;
  }

  @Override
  public void initialise() throws InitialisationException {
    try {
      // Depends on setMuleContext having run first; a null context fails here with
      // NullPointerException, not InitialisationException. Both protocols share the compression
      // mode, class loader repository and execution class loader, and differ only in their
      // instance factory.
      this.externalKryoSerializationProtocol = new KryoSerializationProtocol(new ExternalKryoInstanceFactory(), compressionMode, classLoaderRepository, muleContext.getExecutionClassLoader(), muleContext.getInjector());
      this.internalKryoSerializationProtocol = new KryoSerializationProtocol(new InternalKryoInstanceFactory(), compressionMode, classLoaderRepository, muleContext.getExecutionClassLoader(), muleContext.getInjector());
    } catch (IllegalDependencyInjectionException e) {
      // Wraps the injection failure so the lifecycle reports it as an initialisation error of this
      // component.
      throw new InitialisationException(e, this);
    }

    // Protocols are initialised only after both were built, so a construction failure leaves
    // neither partly initialised.
    externalKryoSerializationProtocol.initialise();
    internalKryoSerializationProtocol.initialise();
  }

  @Inject
  public void setClassLoaderRepository(ClassLoaderRepository classLoaderRepository) {
    this.classLoaderRepository = classLoaderRepository;
  }

  @Inject
  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }
}
