// Stand-in for the runtime host's configurer that checks the boot module layer; the stand-in host has nothing to set up here.
package org.mule.runtime.module.boot.internal;

public class BootModuleLayerValidationBootstrapConfigurer implements BootstrapConfigurer {

  @Override
  public boolean configure() {
    return true;
  }
}
