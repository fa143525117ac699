// Stand-in for the artifact customization service.
package org.mule.runtime.core.internal.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.mule.runtime.api.config.custom.CustomizationService;

public class DefaultCustomizationService implements CustomizationService {

  private final Map<String, CustomService> customServices = new LinkedHashMap<>();

  @Override
  public <T> void registerCustomServiceImpl(String serviceId, T serviceImpl) {
    customServices.put(serviceId, new CustomService<>(serviceImpl));
  }

  @Override
  public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass) {
    customServices.put(serviceId, new CustomService<>(serviceClass));
  }

  @Override
  public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext) {
    customServices.put(serviceId, new CustomService<>(serviceClass));
  }

  @Override
  public <T> void overrideDefaultServiceImpl(String serviceId, T serviceImpl) {
    customServices.put(serviceId, new CustomService<>(serviceImpl));
  }

  @Override
  public <T> void interceptDefaultServiceImpl(String serviceId, Consumer<ServiceInterceptor<T>> serviceInterceptor) {
    serviceInterceptor.accept(impl -> customServices.put(serviceId, new CustomService<>(impl)));
  }

  @SuppressWarnings("unchecked")
  public <T> Optional<T> getService(String serviceId) {
    CustomService<?> service = customServices.get(serviceId);
    if (service == null) {
      return Optional.empty();
    }
    return Optional.ofNullable((T) service.getServiceImpl().map(Object.class::cast)
        .orElseGet(() -> service.getServiceClass().orElse(null)));
  }

  /** The entry that overrides or intercepts the default service of that id (kept with the custom services here). */
  public Optional<CustomService> getOverriddenService(String serviceId) {
    return Optional.ofNullable(customServices.get(serviceId));
  }

  public Map<String, CustomService> getCustomServices() {
    return customServices;
  }
}
