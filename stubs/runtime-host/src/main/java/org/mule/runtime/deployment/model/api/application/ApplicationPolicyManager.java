// Stand-in for the runtime host's per-application policy manager: keeps the policies applied to the application.
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.deployment.model.api.policy.PolicyRegistrationException;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;

public interface ApplicationPolicyManager {

  void addPolicy(PolicyTemplateDescriptor policyTemplateDescriptor, PolicyParametrization parametrization)
      throws PolicyRegistrationException;

  boolean removePolicy(String parametrizedPolicyId);
}
