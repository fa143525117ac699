// Stand-in for the runtime host's default object serializer: plain Java serialization for both protocols.
package org.mule.runtime.core.internal.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationException;
import org.mule.runtime.api.serialization.SerializationProtocol;

public class JavaObjectSerializer implements ObjectSerializer, SerializationProtocol {

  private final ClassLoader classLoader;

  public JavaObjectSerializer() {
    this(JavaObjectSerializer.class.getClassLoader());
  }

  public JavaObjectSerializer(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public SerializationProtocol getInternalProtocol() {
    return this;
  }

  @Override
  public SerializationProtocol getExternalProtocol() {
    return this;
  }

  @Override
  public byte[] serialize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new SerializationException("Could not serialize " + object, e);
    }
    return bytes.toByteArray();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T deserialize(byte[] bytes) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {

      @Override
      protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
          return Class.forName(desc.getName(), false, classLoader);
        } catch (ClassNotFoundException e) {
          return super.resolveClass(desc);
        }
      }
    }) {
      return (T) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new SerializationException("Could not deserialize", e);
    }
  }

  @Override
  public void serialize(Object object, java.io.OutputStream out) {
    try {
      out.write(serialize(object));
    } catch (IOException e) {
      throw new SerializationException("Could not serialize " + object, e);
    }
  }

  @Override
  public <T> T deserialize(byte[] bytes, ClassLoader classLoader) {
    return new JavaObjectSerializer(classLoader).deserialize(bytes);
  }

  @Override
  public <T> T deserialize(java.io.InputStream inputStream) {
    return deserialize(inputStream, classLoader);
  }

  @Override
  public <T> T deserialize(java.io.InputStream inputStream, ClassLoader classLoader) {
    try {
      return new JavaObjectSerializer(classLoader).deserialize(inputStream.readAllBytes());
    } catch (IOException e) {
      throw new SerializationException("Could not deserialize", e);
    }
  }
}
