// Stand-in for the runtime host's service definition: called members only.
package org.mule.runtime.api.service;

public class ServiceDefinition {

  private final Class<? extends Service> serviceClass;
  private final Service service;

  public ServiceDefinition(Class<? extends Service> serviceClass, Service service) {
    this.serviceClass = serviceClass;
    this.service = service;
  }

  public Class<? extends Service> getServiceClass() {
    return serviceClass;
  }

  public Service getService() {
    return service;
  }
}
