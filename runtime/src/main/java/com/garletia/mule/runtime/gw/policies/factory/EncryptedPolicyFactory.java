package com.garletia.mule.runtime.gw.policies.factory;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.encryption.PolicyConfigurationEncrypter;
import com.garletia.mule.runtime.gw.policies.encryption.PolicyConfigurationEncryptionResult;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.resolver.PolicyTemplateResolver;

/**
 * Makes a policy whose configuration is encrypted: the sanitized configuration is encrypted against the template's
 * specification, the template is resolved with secure property references in place of the encrypted values, and the
 * policy carries the encrypted properties file.
 */
public class EncryptedPolicyFactory extends PolicyFactoryTemplate {

  private final PolicyConfigurationEncrypter encrypter;

  public EncryptedPolicyFactory(PolicyTemplateResolver templateResolver, PolicyTemplateProvider templateProvider,
                                PolicyConfigurationEncrypter encrypter,
                                PolicyConfigurationSanitizer policyConfigurationSanitizer) {
    super(templateResolver, templateProvider, policyConfigurationSanitizer);
    this.encrypter = encrypter;
  }

  @Override
  public Policy createFromPolicyDefinition(PolicyDefinition policyDefinition) {
    PolicyTemplate policyTemplate = getPolicyTemplate(policyDefinition);
    PolicyDefinition sanitized = policyConfigurationSanitizer.sanitizeAndValidate(policyDefinition, policyTemplate);
    // Encryption runs on the sanitized definition, so validation sees plain values and the
    // encrypter sees only sanitized keys.
    PolicyConfigurationEncryptionResult result =
        encrypter.encryptConfiguration(sanitized, policyTemplate.getPolicySpecification());
    // The template is resolved with secure property references, not with plain or encrypted
    // values.
    String resolvedTemplate = resolveTemplate(policyTemplate, result.getTemplateConfiguration());
    // The policy keeps the encrypted definition and the properties file entries the references
    // point at. The template configuration is not kept.
    return new Policy(policyTemplate, result.getEncryptedDefinition(), resolvedTemplate, result.getConfigFileProperties());
  }
}
