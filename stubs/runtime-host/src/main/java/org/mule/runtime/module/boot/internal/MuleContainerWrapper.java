// Stand-in for the runtime host's container wrapper: the object that runs the boot configurers and then
// the container.
package org.mule.runtime.module.boot.internal;

import org.apache.commons.cli.CommandLine;

public interface MuleContainerWrapper {

  void addBootstrapConfigurer(BootstrapConfigurer bootstrapConfigurer);

  void configureAndStart(MuleContainerFactory muleContainerFactory, CommandLine commandLine);

  void haltAndCatchFire(int exitCode, String message);
}
