package com.garletia.mule.runtime.module.plugin.api.management;

/**
 * A plugin that is given the {@link MuleInstanceManager}.
 */
public interface MuleInstanceManagerAware {

  /**
   * Receives the manager of the running instance for the plugin's use.
   */
  void setMuleInstanceManager(MuleInstanceManager muleInstanceManager);
}
