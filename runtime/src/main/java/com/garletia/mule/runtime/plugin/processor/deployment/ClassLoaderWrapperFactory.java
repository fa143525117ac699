package com.garletia.mule.runtime.plugin.processor.deployment;

/**
 * Wraps an instance so its calls run with a given context class loader.
 */
public interface ClassLoaderWrapperFactory<T> {

  /**
   * Callers use the returned wrapper in place of the instance.
   */
  T create(T instance, ClassLoader classLoader);
}
