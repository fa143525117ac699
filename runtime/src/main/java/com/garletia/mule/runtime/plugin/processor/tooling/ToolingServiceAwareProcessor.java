package com.garletia.mule.runtime.plugin.processor.tooling;

import com.garletia.mule.runtime.plugin.processor.ContainerServiceAwareProcessor;

import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.tooling.api.ToolingServiceAware;

/**
 * Gives plugins that implement ToolingServiceAware the tooling service at initialization and clears it at disposal.
 */
public class ToolingServiceAwareProcessor extends ContainerServiceAwareProcessor<ToolingServiceAware, ToolingService> {

  public ToolingServiceAwareProcessor(ToolingService service) {
    // Plugins are matched by ToolingServiceAware and given the service through setToolingService,
    // the single setter this processor needs.
    super(ToolingServiceAware.class, ToolingServiceAware::setToolingService, service);
  }
}
