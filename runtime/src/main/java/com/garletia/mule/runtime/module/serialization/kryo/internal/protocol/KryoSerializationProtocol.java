package com.garletia.mule.runtime.module.serialization.kryo.internal.protocol;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoInstanceFactory;
import com.garletia.mule.runtime.module.serialization.kryo.internal.compression.KryoCompressionMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.serialization.SerializationException;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

/**
 * Serializes with Kryo. A Kryo instance serves one thread at a time, so each thread gets its own per class loader.
 */
public class KryoSerializationProtocol implements SerializationProtocol {

  private final KryoInstanceFactory kryoInstanceFactory;
  private final KryoCompressionMode compressionMode;
  private final ClassLoaderRepository classLoaderRepository;
  private final ClassLoader executionClassLoader;
  /**
   * The weak keys let an unloaded class loader's entry go, and the soft values let instances be
   * reclaimed under memory pressure.
   */
  private final ThreadLocal<Map<ClassLoader, Reference<Kryo>>> instances = ThreadLocal.withInitial(WeakHashMap::new);

  public KryoSerializationProtocol(KryoInstanceFactory kryoInstanceFactory, KryoCompressionMode compressionMode,
                                   ClassLoaderRepository classLoaderRepository, ClassLoader executionClassLoader) {
    this.kryoInstanceFactory = kryoInstanceFactory;
    this.compressionMode = compressionMode;
    this.classLoaderRepository = classLoaderRepository;
    this.executionClassLoader = executionClassLoader;
  }

  /**
   * Creates the instance of the execution class loader, so a factory that cannot work fails at start.
   */
  public void initialise() {
    kryo(executionClassLoader);
  }

  private Kryo kryo(ClassLoader classLoader) {
    Map<ClassLoader, Reference<Kryo>> map = instances.get();
    Reference<Kryo> ref = map.get(classLoader);
    // A cleared soft reference counts as missing, and a new instance is built on this call.
    Kryo kryo = ref == null ? null : ref.get();
    if (kryo == null) {
      try {
        // Any factory failure is wrapped, so callers only see SerializationException.
        kryo = kryoInstanceFactory.getInstance(classLoader, Optional.ofNullable(classLoaderRepository));
      } catch (Exception e) {
        throw new SerializationException(createStaticMessage("Could not create a Kryo instance"), e);
      }
      map.put(classLoader, new SoftReference<>(kryo));
    }
    return kryo;
  }

  @Override
  public byte[] serialize(Object object) {
    // Starts at 4096 bytes; a maximum of -1 lets the buffer grow without limit.
    Output output = new Output(4096, -1);
    try {
      kryo(executionClassLoader).writeClassAndObject(output, object);
    } catch (RuntimeException e) {
      throw new SerializationException(createStaticMessage("Could not serialize object of type "
          + (object == null ? "null" : object.getClass().getName())), e);
    }
    // Copies only the bytes written, not the whole buffer.
    return output.toBytes();
  }

  @Override
  public void serialize(Object object, OutputStream out) {
    try {
      // The object is serialized fully in memory first, so a failed serialization writes nothing
      // to the stream.
      out.write(serialize(object));
      out.flush();
    } catch (IOException e) {
      throw new SerializationException(createStaticMessage("Could not write serialized object"), e);
    }
  }

  @Override
  public <T> T deserialize(byte[] bytes) {
    return deserialize(bytes, executionClassLoader);
  }

  @Override
  public <T> T deserialize(byte[] bytes, ClassLoader classLoader) {
    try {
      // Only RuntimeExceptions are wrapped; errors pass through unchanged.
      return (T) kryo(classLoader).readClassAndObject(new Input(bytes));
    } catch (RuntimeException e) {
      throw new SerializationException(createStaticMessage("Could not deserialize object"), e);
    }
  }

  @Override
  public <T> T deserialize(InputStream inputStream) {
    return deserialize(inputStream, executionClassLoader);
  }

  @Override
  public <T> T deserialize(InputStream inputStream, ClassLoader classLoader) {
    try {
      // read whole, as the serializers look ahead in the buffer
      return deserialize(IOUtils.toByteArray(inputStream), classLoader);
    } catch (IOException e) {
      throw new SerializationException(createStaticMessage("Could not read serialized object"), e);
    }
  }
}
