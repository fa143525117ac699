package com.garletia.mule.runtime.plugin.processor.deployment;

import com.garletia.mule.runtime.plugin.classloader.ClassLoaderInjectorInvocationHandler;

/**
 * Wraps instances of one interface in a proxy that sets the context class loader around each call.
 */
public class DefaultClassLoaderWrapperFactory<T> implements ClassLoaderWrapperFactory<T> {

  private final Class<T> type;

  public DefaultClassLoaderWrapperFactory(Class<T> type) {
    // Checked once here, since java.lang.reflect.Proxy can implement only interfaces.
    if (!type.isInterface()) {
      throw new IllegalArgumentException("Only interfaces can be wrapped: " + type.getName());
    }
    this.type = type;
  }

  @Override
  public T create(T instance, ClassLoader classLoader) {
    // The proxy implements only this type, so other interfaces of the instance are not reachable
    // through it.
    return type.cast(ClassLoaderInjectorInvocationHandler.createProxy(instance, classLoader, new Class<?>[] {type}));
  }
}
