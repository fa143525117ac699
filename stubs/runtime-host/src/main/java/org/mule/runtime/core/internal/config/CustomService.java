// Stand-in for the custom service entry of an artifact.
package org.mule.runtime.core.internal.config;

import java.util.Optional;

public class CustomService<T> {

  private final T serviceImpl;
  private final Class<T> serviceClass;

  public CustomService(T serviceImpl) {
    this.serviceImpl = serviceImpl;
    this.serviceClass = null;
  }

  public CustomService(Class<T> serviceClass) {
    this.serviceImpl = null;
    this.serviceClass = serviceClass;
  }

  public Optional<T> getServiceImpl() { return Optional.ofNullable(serviceImpl); }

  public Optional<Class<T>> getServiceClass() { return Optional.ofNullable(serviceClass); }
}
