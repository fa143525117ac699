// Stand-in for the host's ExportedService: a service interface and the resource that registers it.
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;

public class ExportedService {

  private final String serviceInterface;
  private final URL resource;

  public ExportedService(String serviceInterface, URL resource) {
    this.serviceInterface = serviceInterface;
    this.resource = resource;
  }

  public String getServiceInterface() {
    return serviceInterface;
  }

  public URL getResource() {
    return resource;
  }
}
