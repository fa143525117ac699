// Stand-in for the runtime host's failure to apply a policy to an application.
package org.mule.runtime.deployment.model.api.policy;

public class PolicyRegistrationException extends Exception {

  public PolicyRegistrationException(String message, Throwable cause) {
    super(message, cause);
  }
}
