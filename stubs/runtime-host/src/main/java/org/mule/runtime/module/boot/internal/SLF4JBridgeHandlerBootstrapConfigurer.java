// Stand-in for the runtime host's configurer that bridges java.util.logging to SLF4J; the stand-in host has nothing to set up here.
package org.mule.runtime.module.boot.internal;

public class SLF4JBridgeHandlerBootstrapConfigurer implements BootstrapConfigurer {

  @Override
  public boolean configure() {
    return true;
  }
}
