/*
 * Implements the MulePlugin contract with no behaviour: the working-directory setter and every
 * lifecycle callback do nothing, and the plugin never reports itself disabled, so it serves as a
 * minimal loadable plugin for tests.
 */
package com.calvanor;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

import java.io.File;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;

/**
 * Dummy plugin class.
 */
public class DummyPlugin implements MulePlugin {

  @Override
  public void setWorkingDirectory(File workingDirectory) {
    // Do nothing
  }

  @Override
  public boolean isDisabledOnEnvironment() {
    // Fixed answer that reads no environment state, so the plugin counts as enabled everywhere.
    return false;
  }

  @Override
  public void dispose() {
    // Do nothing
  }

  @Override
  public void initialise() throws InitialisationException {
    // Do nothing
  }

  @Override
  public void start() throws MuleException {
    // Do nothing
  }

  @Override
  public void stop() throws MuleException {
    // Do nothing
  }
}
