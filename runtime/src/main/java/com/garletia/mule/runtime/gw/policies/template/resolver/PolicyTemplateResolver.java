package com.garletia.mule.runtime.gw.policies.template.resolver;

import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;

import java.util.Map;

/**
 * Generates an XML representation of a policy using the template defined in the policy and the parameters specified in the
 * configuration.
 */
public interface PolicyTemplateResolver {


  /**
   * Generates a policy application descriptor using {@code template} and {@code parameters}.
   * @param template A {@link PolicyTemplate} that contains the information about the policy.
   * @param parameters A {@link Map} with the values required by the policy implementation extracted from the API policy configuration.
   * @return A {@link String} with the generated policy XML.
   */
  String resolve(PolicyTemplate template, Map<String, Object> parameters) throws PolicyTemplateResolverException;
}
