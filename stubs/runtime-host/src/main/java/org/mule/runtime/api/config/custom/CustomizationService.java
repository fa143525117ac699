// Stand-in for the runtime host's artifact customization service.
package org.mule.runtime.api.config.custom;

public interface CustomizationService {
  <T> void registerCustomServiceImpl(String serviceId, T serviceImpl);
  <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass);
  <T> void overrideDefaultServiceImpl(String serviceId, T serviceImpl);
}
