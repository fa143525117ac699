// Stand-in for the runtime host's configurer that configures log4j; the stand-in host has nothing to set up here.
package org.mule.runtime.module.boot.internal;

public class MuleLog4jConfigurer implements BootstrapConfigurer {

  @Override
  public boolean configure() {
    return true;
  }
}
