// Stand-in for the runtime host's customization service: keeps the services that were overridden or added, by id.
package org.mule.runtime.core.internal.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.mule.runtime.api.config.custom.CustomizationService;

public class DefaultCustomizationService implements CustomizationService {

  private final Map<String, Object> services = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> void interceptDefaultServiceImpl(String serviceId, Consumer<ServiceInterceptor<T>> serviceInterceptor) {
    serviceInterceptor.accept(impl -> services.put(serviceId, impl));
  }

  @Override
  public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext) {
    services.put(serviceId, serviceClass);
  }

  @Override
  public <T> void registerCustomServiceImpl(String serviceId, T serviceImpl) {
    services.put(serviceId, serviceImpl);
  }

  @SuppressWarnings("unchecked")
  public <T> Optional<T> getService(String serviceId) {
    return Optional.ofNullable((T) services.get(serviceId));
  }
}
