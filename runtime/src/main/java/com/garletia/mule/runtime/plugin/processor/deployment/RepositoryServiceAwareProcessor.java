package com.garletia.mule.runtime.plugin.processor.deployment;

import com.garletia.mule.runtime.plugin.processor.ContainerServiceAwareProcessor;

import org.mule.runtime.module.repository.api.RepositoryService;
import org.mule.runtime.module.repository.api.RepositoryServiceAware;

/**
 * Gives plugins that implement RepositoryServiceAware the repository service at initialization and clears it at disposal.
 */
public class RepositoryServiceAwareProcessor extends ContainerServiceAwareProcessor<RepositoryServiceAware, RepositoryService> {

  public RepositoryServiceAwareProcessor(RepositoryService service) {
    // Plugins are matched by RepositoryServiceAware and given the service through
    // setRepositoryService, the single setter this processor needs.
    super(RepositoryServiceAware.class, RepositoryServiceAware::setRepositoryService, service);
  }
}
