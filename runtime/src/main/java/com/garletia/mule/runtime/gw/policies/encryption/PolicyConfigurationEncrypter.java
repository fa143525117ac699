package com.garletia.mule.runtime.gw.policies.encryption;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySpecification;

/**
 * Encrypt a {@link PolicyDefinition}
 *
 */
public interface PolicyConfigurationEncrypter {

  /**
   * Encrypts a {@link PolicyDefinition}.
   *
   * @param policyDefinition the policy definition
   * @param policySpecification the policy specification
   * @return The encryption result
   */
  PolicyConfigurationEncryptionResult encryptConfiguration(PolicyDefinition policyDefinition, PolicySpecification policySpecification);
}
