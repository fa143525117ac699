/*
 * Gives the runtime a service definition for an events collector. It loads an interface and a
 * compatibility implementation by name through the class loader that loaded the imported
 * EventsCollectorService type, and creates the implementation with its public no-argument
 * constructor. Any failure while loading is logged at debug level and rethrown wrapped in a
 * RuntimeException.
 */
package com.garletia.mule.gateway.events.collector.service;

import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;

import java.lang.reflect.InvocationTargetException;

import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsCollectorProvider implements ServiceProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventsCollectorProvider.class);

  @Override
  public ServiceDefinition getServiceDefinition() {
    try {
      return fromClassLoader(EventsCollectorService.class.getClassLoader());
    } catch (Throwable e) {
      LOGGER.debug("Failed to load service from api.service.EventsCollectorService: {}", e.getMessage());
      // Throwable is caught, so linkage errors are wrapped too, and the caller never gets a
      // partial definition.
      throw new RuntimeException(e);
    }
  }

  private ServiceDefinition fromClassLoader(ClassLoader loader) throws ClassNotFoundException, NoSuchMethodException,
      InvocationTargetException, InstantiationException, IllegalAccessException {
    // The loaded interface becomes the key the instance is registered under. The implementation
    // needs a public no-argument constructor, or getConstructor throws NoSuchMethodException.
    Class<? extends Service> serviceInterface = (Class<? extends Service>) loader
        .loadClass("com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService");
    Service service = (Service) loader
        .loadClass("com.garletia.mule.runtime.gw.api.events.collector.service.CompatibilityEventsCollectorService")
        .getConstructor().newInstance();
    return new ServiceDefinition(serviceInterface, service);
  }
}
