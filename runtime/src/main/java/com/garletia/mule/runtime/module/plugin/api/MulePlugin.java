package com.garletia.mule.runtime.module.plugin.api;

import java.io.File;

import org.mule.runtime.api.lifecycle.Lifecycle;

/**
 * A server plugin: created from its descriptor with its own class loader and run through the container's lifecycle.
 */
public interface MulePlugin extends Lifecycle {

  /**
   * @param workingDirectory the plugin's root folder
   */
  void setWorkingDirectory(File workingDirectory);

  /**
   * @return true when the plugin must not start on the current environment
   */
  boolean isDisabledOnEnvironment();
}
