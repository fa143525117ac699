package com.garletia.mule.runtime.plugin.management.internal;

import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;
import com.garletia.mule.runtime.plugin.processor.ContainerServiceAwareProcessor;

/**
 * Gives plugins that implement MuleInstanceManagerAware the instance manager at initialization and clears it at
 * disposal.
 */
public class MuleInstanceManagerAwareProcessor extends ContainerServiceAwareProcessor<MuleInstanceManagerAware, MuleInstanceManager> {

  /**
   * Aware plugins receive the manager at initialise and null at dispose. Other plugins are
   * untouched.
   */
  public MuleInstanceManagerAwareProcessor(MuleInstanceManager muleInstanceManager) {
    super(MuleInstanceManagerAware.class, MuleInstanceManagerAware::setMuleInstanceManager, muleInstanceManager);
  }
}
