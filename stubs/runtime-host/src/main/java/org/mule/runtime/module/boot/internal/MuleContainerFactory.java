// Stand-in for the runtime host's container factory.
package org.mule.runtime.module.boot.internal;

import org.apache.commons.cli.CommandLine;

public interface MuleContainerFactory {

  MuleContainer create(CommandLine commandLine) throws Exception;
}
