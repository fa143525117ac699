// Stand-in for the runtime host type org.mule.runtime.api.config.custom.CustomizationService: called members only.
package org.mule.runtime.api.config.custom;

public interface CustomizationService {
  <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext);
  default <T> void registerCustomServiceImpl(String serviceId, T serviceImpl) {
    throw new UnsupportedOperationException("registerCustomServiceImpl");
  }
  default <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass) {
    registerCustomServiceClass(serviceId, serviceClass, false);
  }
  default <T> void overrideDefaultServiceImpl(String serviceId, T serviceImpl) {
    throw new UnsupportedOperationException("overrideDefaultServiceImpl");
  }
}
