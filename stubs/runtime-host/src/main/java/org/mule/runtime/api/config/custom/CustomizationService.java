// Stand-in for the runtime host type org.mule.runtime.api.config.custom.CustomizationService: called members only.
package org.mule.runtime.api.config.custom;

public interface CustomizationService {
  <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext);
}
