/*
 * Provides the runtime's object serializer as two Kryo serialization protocols, one built from an
 * external and one from an internal Kryo instance factory. Both protocols share the configured
 * compression mode, the class loader repository and the execution class loader. Both setters must
 * run before initialise, which builds the two protocols and then initialises each one; until then
 * both protocol getters return null.
 */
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

public class KryoObjectSerializer extends AbstractComponent implements ObjectSerializer, Initialisable {

  private final KryoCompressionMode compressionMode;

  /**
   * volatile, so a protocol assigned during initialise is seen by threads that later call the
   * getters without other synchronization.
   */
  private volatile KryoSerializationProtocol externalKryoSerializationProtocol;
  private volatile KryoSerializationProtocol internalKryoSerializationProtocol;

  private ClassLoaderRepository classLoaderRepository;
  private MuleContext muleContext;

  public KryoObjectSerializer() {
    this(KryoCompressionMode.NONE);
  }

  public KryoObjectSerializer(KryoCompressionMode compressionMode) {
    this.compressionMode = compressionMode;
  }

  @Override
  public SerializationProtocol getInternalProtocol() {
    return internalKryoSerializationProtocol;
  }

  @Override
  public SerializationProtocol getExternalProtocol() {
    return externalKryoSerializationProtocol;
  }

  @Override
  public void initialise() throws InitialisationException {
    try {
      // muleContext must already be injected here; if it is null, getExecutionClassLoader throws
      // NullPointerException rather than InitialisationException.
      externalKryoSerializationProtocol = new KryoSerializationProtocol(new ExternalKryoInstanceFactory(), compressionMode,
                                                                        classLoaderRepository, muleContext
                                                                            .getExecutionClassLoader());
      internalKryoSerializationProtocol = new KryoSerializationProtocol(new InternalKryoInstanceFactory(), compressionMode,
                                                                        classLoaderRepository, muleContext
                                                                            .getExecutionClassLoader());
    } catch (IllegalDependencyInjectionException e) {
      // A dependency injection failure while building either protocol is reported as an
      // initialisation failure of this component.
      throw new InitialisationException(e, this);
    }
    // Protocols are initialised only after both have been constructed, so a construction failure
    // leaves neither of them initialised.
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
