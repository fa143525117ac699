// Stand-in for the artifact customization service.
package org.mule.runtime.core.internal.config;

import java.util.LinkedHashMap;
import java.util.Map;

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

  public Map<String, CustomService> getCustomServices() {
    return customServices;
  }
}
