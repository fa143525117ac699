package com.garletia.mule.runtime.example.host;

import java.util.ServiceLoader;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * The host's start of an artifact's custom services: every {@link ServiceConfigurator} registered by SPI registers its
 * services, which are then created, injected, initialised and put in the registry under their names.
 */
public final class HostServices {

  private HostServices() {}

  /**
   * Configurators run in ServiceLoader order, and each service is registered as soon as it is
   * started.
   */
  public static void configure(MiniHost host) {
    CustomizationService customizationService = new CustomizationService() {

      @Override
      public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext) {
        try {
          // The service class needs a public no-argument constructor. Any failure, including in
          // initialise, stops configure with IllegalStateException.
          Object service = host.inject(serviceClass.getConstructor().newInstance());
          if (service instanceof Initialisable) {
            ((Initialisable) service).initialise();
          }
          // Registered only after initialise; a later service with the same id replaces it.
          host.register(serviceId, service);
        } catch (Exception e) {
          throw new IllegalStateException("Could not start service " + serviceId, e);
        }
      }
    };
    for (ServiceConfigurator configurator : ServiceLoader.load(ServiceConfigurator.class)) {
      configurator.configure(customizationService);
    }
  }
}
