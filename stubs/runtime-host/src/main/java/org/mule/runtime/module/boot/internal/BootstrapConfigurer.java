// Stand-in for the runtime host's boot configurer contract: a step run before the container starts.
package org.mule.runtime.module.boot.internal;

public interface BootstrapConfigurer {

  /**
   * @return false to stop the bootstrap after this step (the command is done), true to go on.
   */
  boolean configure() throws BootstrapConfigurationException;

  default void await() throws BootstrapConfigurationException {}

  default void dispose() {}
}
