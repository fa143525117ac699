// Stand-in for the runtime host's service through which extensions replace or add an artifact's services.
package org.mule.runtime.api.config.custom;

import java.util.function.Consumer;

public interface CustomizationService {

  <T> void interceptDefaultServiceImpl(String serviceId, Consumer<ServiceInterceptor<T>> serviceInterceptor);

  <T> void registerCustomServiceImpl(String serviceId, T serviceImpl);

  interface ServiceInterceptor<T> {

    void overrideServiceImpl(T newServiceImplementation);
  }
}
