// Stand-in for the runtime host's service provider SPI: called members only.
package org.mule.runtime.api.service;

public interface ServiceProvider {

  ServiceDefinition getServiceDefinition();
}
