// Stand-in for the runtime host's policy pointcut parameters: the component a request goes through and, for an
// operation, the parameters of the source that received the request.
package org.mule.runtime.policy.api;

import java.util.Optional;

import org.mule.runtime.api.component.Component;

public class PolicyPointcutParameters {

  private final Component component;
  private final PolicyPointcutParameters sourceParameters;

  public PolicyPointcutParameters(Component component) {
    this(component, null);
  }

  public PolicyPointcutParameters(Component component, PolicyPointcutParameters sourceParameters) {
    this.component = component;
    this.sourceParameters = sourceParameters;
  }

  public Component getComponent() {
    return component;
  }

  public Optional<PolicyPointcutParameters> getSourceParameters() {
    return Optional.ofNullable(sourceParameters);
  }
}
