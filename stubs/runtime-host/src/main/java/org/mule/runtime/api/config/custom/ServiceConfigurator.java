// Stand-in for the runtime host type org.mule.runtime.api.config.custom.ServiceConfigurator: called members only.
package org.mule.runtime.api.config.custom;

public interface ServiceConfigurator {
  void configure(CustomizationService customizationService);
}
