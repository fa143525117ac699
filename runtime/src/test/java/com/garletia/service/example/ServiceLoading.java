package com.garletia.service.example;

import java.lang.reflect.Field;
import java.util.ServiceLoader;

import jakarta.inject.Inject;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;

/**
 * The host's part in loading a service: finds the provider registered in META-INF/services, injects the services it
 * asks for and starts the service it defines.
 */
public final class ServiceLoading {

  private ServiceLoading() {}

  /**
   * Fields are injected into every provider found, even ones that are not returned; the first
   * whose service class is exactly serviceClass wins, and subclasses do not match.
   */
  public static <T extends Service> T load(Class<T> serviceClass, Object... available) throws Exception {
    for (ServiceProvider provider : ServiceLoader.load(ServiceProvider.class)) {
      // Only fields declared on the provider's own class are injected, not inherited ones.
      for (Field field : provider.getClass().getDeclaredFields()) {
        if (field.isAnnotationPresent(Inject.class)) {
          for (Object service : available) {
            // Every available object that fits a field is set into it, so with several fitting
            // objects the last one stays.
            if (field.getType().isInstance(service)) {
              field.setAccessible(true);
              field.set(provider, service);
            }
          }
        }
      }
      ServiceDefinition definition;
      try {
        definition = provider.getServiceDefinition();
      } catch (RuntimeException e) {
        // a provider that cannot define its service is skipped, as the runtime does
        continue;
      }
      if (definition.getServiceClass() == serviceClass) {
        T service = serviceClass.cast(definition.getService());
        if (service instanceof Startable) {
          ((Startable) service).start();
        }
        return service;
      }
    }
    // Reached when no provider defines exactly this service class, including when every provider
    // was skipped.
    throw new IllegalStateException("No service provider for " + serviceClass.getName());
  }
}
