package com.garletia.mule.runtime.plugin;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

import java.io.File;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;

/**
 * Base plugin with empty lifecycle methods, disabled on no environment.
 */
public class SimpleMulePlugin implements MulePlugin {

  /**
   * Stays null until setWorkingDirectory is called.
   */
  private File workingDirectory;

  @Override
  public void setWorkingDirectory(File workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public File getWorkingDirectory() {
    return workingDirectory;
  }

  /**
   * Always false, so the manager never skips this plugin on start or refuses to enable it for its
   * environment.
   */
  @Override
  public boolean isDisabledOnEnvironment() {
    return false;
  }

  /**
   * Lifecycle methods do nothing; subclasses override only the phases they need.
   */
  @Override
  public void initialise() throws InitialisationException {}

  @Override
  public void start() throws MuleException {}

  @Override
  public void stop() throws MuleException {}

  @Override
  public void dispose() {}
}
