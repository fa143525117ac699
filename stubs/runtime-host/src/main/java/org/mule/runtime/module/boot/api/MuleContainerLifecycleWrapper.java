// Stand-in for the runtime host's handle that stops a running container with an exit code.
package org.mule.runtime.module.boot.api;

public interface MuleContainerLifecycleWrapper {

  void stop(int exitCode);
}
