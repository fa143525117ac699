package com.garletia.mule.runtime.gw.policies.factory;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.resolver.PolicyTemplateResolver;

/**
 * Makes a policy from its definition: provides the template, sanitizes and validates the configuration against the
 * template's specification, and resolves the template with it.
 */
public class DefaultPolicyFactory extends PolicyFactoryTemplate {

  public DefaultPolicyFactory(PolicyTemplateResolver templateResolver, PolicyTemplateProvider templateProvider,
                              PolicyConfigurationSanitizer policyConfigurationSanitizer) {
    super(templateResolver, templateProvider, policyConfigurationSanitizer);
  }

  @Override
  public Policy createFromPolicyDefinition(PolicyDefinition policyDefinition) {
    PolicyTemplate policyTemplate = getPolicyTemplate(policyDefinition);
    // Sanitizing comes before resolving, so the template and the returned policy both see the
    // sanitized definition, never the raw one.
    PolicyDefinition sanitized = policyConfigurationSanitizer.sanitizeAndValidate(policyDefinition, policyTemplate);
    String resolvedTemplate = resolveTemplate(policyTemplate, sanitized.getConfigurationData().getConfiguration());
    return new Policy(policyTemplate, sanitized, resolvedTemplate);
  }
}
