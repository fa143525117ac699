// Stand-in for the runtime host's failure of a plugin license validation: the plugin is not deployed.
package org.mule.runtime.module.license.api.exception;

public class InvalidLicenseException extends RuntimeException {

  public InvalidLicenseException(String message) {
    super(message);
  }

  public InvalidLicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
