// Stand-in for the runtime host's boot failure: carries the exit code the process halts with.
package org.mule.runtime.module.boot.internal;

public class BootstrapConfigurationException extends Exception {

  private final int exitCode;

  public BootstrapConfigurationException(int exitCode, String message, Throwable cause) {
    super(message, cause);
    this.exitCode = exitCode;
  }

  public BootstrapConfigurationException(int exitCode, Throwable cause) {
    super(cause);
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode;
  }
}
