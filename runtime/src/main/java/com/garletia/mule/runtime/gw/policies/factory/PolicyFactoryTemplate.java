/*
 * Abstract base for policy factories that supplies two shared steps. One looks up a template by
 * the definition's template key. The other resolves a template together with configuration data
 * into a string. Subclasses still implement createFromPolicyDefinition and can reach the sanitizer
 * directly.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.resolver.PolicyTemplateResolver;

import java.util.Map;

public abstract class PolicyFactoryTemplate implements PolicyFactory {

  private PolicyTemplateResolver templateResolver;
  private PolicyTemplateProvider templateProvider;
  /**
   * Protected, unlike the other collaborators, so subclasses can call the sanitizer themselves.
   */
  protected PolicyConfigurationSanitizer policyConfigurationSanitizer;

  public PolicyFactoryTemplate(PolicyTemplateResolver templateResolver, PolicyTemplateProvider templateProvider,
                               PolicyConfigurationSanitizer policyConfigurationSanitizer) {
    this.templateResolver = templateResolver;
    this.templateProvider = templateProvider;
    this.policyConfigurationSanitizer = policyConfigurationSanitizer;
  }

  protected PolicyTemplate getPolicyTemplate(PolicyDefinition policyDefinition) {
    return templateProvider.provide(policyDefinition.getTemplateKey());
  }

  /**
   * Pure delegation: the result is whatever the resolver renders from the template and the data.
   */
  protected String resolveTemplate(PolicyTemplate policyTemplate, Map<String, Object> configurationData) {
    return templateResolver.resolve(policyTemplate, configurationData);
  }
}
