/*
 * Prepares a policy definition against its template's specification. It strips identity-management
 * settings that the specification does not ask for. When the sanitizer is built with validation
 * on, it also checks that required identity management and every mandatory property are present.
 * Stripping runs before validation, so validation sees the trimmed definition. Failures surface as
 * PolicyTemplateResolverException.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicyProperty;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionBuilder;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;

import java.util.List;
import java.util.Map;

public class PolicyConfigurationSanitizer {

  private final boolean validate;

  public PolicyConfigurationSanitizer(boolean validate) {
    this.validate = validate;
  }

  public PolicyDefinition sanitizeAndValidate(PolicyDefinition policyDefinition, PolicyTemplate policyTemplate) {
    PolicySpecification policySpecification = policyTemplate.getPolicySpecification();

    // Stripping happens only for a valid specification that declares no identity management,
    // applied to a definition that still carries identity-management properties. In that case the
    // method continues with a rebuilt definition.
    if (policySpecification.isValid()
        && isIdmConfigured(policyDefinition)
        && !requiresIdm(policySpecification)) {
      policyDefinition = getPolicyDefinitionWithoutIdentityManagement(policyDefinition);
    }

    // With validation off, the possibly stripped definition is returned without any checks.
    if (validate) {
      validateSpecificationSchema(policyDefinition, policySpecification);
    }

    return policyDefinition;
  }

  /**
   * The identity-management requirement is checked first. After that, each configuration is
   * checked for mandatory properties.
   */
  private void validateSpecificationSchema(PolicyDefinition policyDefinition, PolicySpecification policySpecification) {
    if (requiresIdm(policySpecification) && !isIdmConfigured(policyDefinition)) {
      throw new PolicyTemplateResolverException("Policy requires Identity management but was not present in the policy configuration.");
    }

    // When multiple instances are allowed, the configuration map must hold a list of maps under
    // the key "configuration". Each map is validated on its own, and an empty list passes with no
    // checks.
    if (allowsMultiple(policySpecification)) {
      List<Map<String, Object>> configurations = (List<Map<String, Object>>) policyDefinition.getConfigurationData()
        .getConfiguration()
        .get("configuration");
      for (Map<String, Object> config : configurations) {
        validateSingleConfiguration(policySpecification, config);
      }
    } else {
      // Otherwise the whole configuration map is treated as one instance.
      Map<String, Object> config = policyDefinition.getConfigurationData().getConfiguration();
      validateSingleConfiguration(policySpecification, config);
    }


  }

  private void validateSingleConfiguration(PolicySpecification policySpecification, Map<String, Object> config) {
    for (PolicyProperty property : policySpecification.getConfiguration()) {
      // Only presence of the key is checked, so a key mapped to null still counts as present.
      // Optional properties are skipped entirely.
      if (!property.isOptional() && !config.containsKey(property.getPropertyName())) {
        throw new PolicyTemplateResolverException(String.format("Policy configuration required mandatory property '%s' but was absent. Configuration: %s", property.getPropertyName(), config.keySet()));
      }
    }
  }

  private boolean requiresIdm(PolicySpecification policySpecification) {
    return policySpecification.getIdentityManagement().isPresent();
  }

  private boolean isIdmConfigured(PolicyDefinition definition) {
    return PolicyDefinitionBuilder.hasIdentityManagementProperties(definition);
  }

  private PolicyDefinition getPolicyDefinitionWithoutIdentityManagement(PolicyDefinition policyDefinition) {
    return new PolicyDefinitionBuilder(policyDefinition)
      .noIdentityManagement()
      .build();
  }

  private boolean allowsMultiple(PolicySpecification policySpec) {
    return policySpec.allowMultiple();
  }
}
