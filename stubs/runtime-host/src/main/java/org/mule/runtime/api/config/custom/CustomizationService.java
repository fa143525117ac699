// Stand-in for the runtime host type org.mule.runtime.api.config.custom.CustomizationService: called members only.
// The service through which extensions add or replace an artifact's services.
package org.mule.runtime.api.config.custom;

import java.util.function.Consumer;
public interface CustomizationService {
  <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext);
  /**
   * These throw in this stub; the host's service carries them out.
   */
  default <T> void interceptDefaultServiceImpl(String serviceId, Consumer<ServiceInterceptor<T>> serviceInterceptor) {
    throw new UnsupportedOperationException("This customization service does not replace default services");
  }
  default <T> void registerCustomServiceImpl(String serviceId, T serviceImpl) {
    throw new UnsupportedOperationException("This customization service does not take service instances");
  }
  default <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass) {
    registerCustomServiceClass(serviceId, serviceClass, false);
  }
  default <T> void overrideDefaultServiceImpl(String serviceId, T serviceImpl) {
    throw new UnsupportedOperationException("overrideDefaultServiceImpl");
  }
  interface ServiceInterceptor<T> {
    void overrideServiceImpl(T newServiceImplementation);
  }
}
