package com.garletia.mule.runtime.module.cluster.internal.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Optional;

import org.mule.runtime.api.serialization.SerializationException;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

/**
 * Serializes the values that the JDBC map store writes. Each object's class is written with the id of the artifact
 * class loader that defined it, so a node can read values of application classes back through the class loader
 * repository.
 */
public class JdbcMapStoreSerializationProtocol implements SerializationProtocol {

  private final ClassLoaderRepository classLoaderRepository;

  public JdbcMapStoreSerializationProtocol(ClassLoaderRepository classLoaderRepository) {
    this.classLoaderRepository = classLoaderRepository;
  }

  @Override
  public byte[] serialize(Object object) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes) {

      @Override
      protected void annotateClass(Class<?> cl) throws IOException {
        // Writes one id object per class descriptor. The id is null when there is no repository or
        // the repository does not know the loader. resolveClass reads exactly one object back per
        // class.
        Optional<String> id = classLoaderRepository == null ? Optional.empty() : classLoaderRepository.getId(cl.getClassLoader());
        writeObject(id.orElse(null));
      }
    }) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new SerializationException("Could not serialize " + object, e);
    }
    // Taken after the stream is closed, so all buffered output is in the array.
    return bytes.toByteArray();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T deserialize(byte[] bytes) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {

      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String id = (String) readObject();
        Optional<ClassLoader> classLoader = id == null || classLoaderRepository == null ? Optional.empty()
            : classLoaderRepository.find(id);
        if (classLoader.isPresent()) {
          // Loaded with initialize set to false, so static initializers do not run here.
          return Class.forName(desc.getName(), false, classLoader.get());
        }
        // Fallback order is the repository's loader, then this class's own loader, then the
        // stream's default resolution.
        try {
          return Class.forName(desc.getName(), false, JdbcMapStoreSerializationProtocol.class.getClassLoader());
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
}
