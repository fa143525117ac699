package com.garletia.mule.runtime.plugin.processor.coreextension;

import com.garletia.mule.runtime.plugin.processor.ContainerServiceAwareProcessor;

import java.util.List;

import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.container.api.CoreExtensionsAware;

/**
 * Gives plugins that implement CoreExtensionsAware the container's core extensions at initialization and clears it at disposal.
 */
public class CoreExtensionsAwareProcessor extends ContainerServiceAwareProcessor<CoreExtensionsAware, List<MuleCoreExtension>> {

  /**
   * Aware plugins receive the list at initialise and null at dispose. Other plugins are untouched.
   */
  public CoreExtensionsAwareProcessor(List<MuleCoreExtension> service) {
    super(CoreExtensionsAware.class, CoreExtensionsAware::setCoreExtensions, service);
  }
}
