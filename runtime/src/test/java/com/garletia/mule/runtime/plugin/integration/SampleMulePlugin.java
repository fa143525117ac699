/*
 * Minimal plugin class loaded by name in the core extension test; isDisabledOnEnvironment always
 * returns false.
 */
package com.garletia.mule.runtime.plugin.integration;

import com.garletia.mule.runtime.plugin.SimpleMulePlugin;

/**
 * Sample Mule plugin class.
 */
public class SampleMulePlugin extends SimpleMulePlugin {

  public String test() {
    return "sample";
  }

  @Override
  public boolean isDisabledOnEnvironment() {
    return false;
  }
}
