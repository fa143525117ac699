package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;

import java.util.Optional;

import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

/**
 * This factory allows you to create different instances of Kryo that can be used to serialize/deserialize objects.
 *
 * Different serialization protocols might require different configurations of Kryo.
 */
public interface KryoInstanceFactory {

  /**
   * Obtains a new configured Kryo instance.
   *
   * @param classLoader The classLoader used to resolve the various classes.
   * @param optionalClassLoaderRepository The optional repository of artifact classloader configurations.
   * @return A new Kryo instance.
   * 
   * @throws Exception If the Kryo instance cannot be created.
   */
  Kryo getInstance(ClassLoader classLoader, Optional<ClassLoaderRepository> optionalClassLoaderRepository) throws Exception;
}
