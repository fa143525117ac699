package com.garletia.mule.runtime.gw.policies.store;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;

import java.io.File;
import java.util.List;

/**
 * Store that holds the downloaded policies internally
 */
public interface PolicyStore {

  /**
   * @return list all the policies stored locally
   */
  List<PolicyDefinition> load();

  /**
   * Stores a policy configured for a dynamic api
   *
   * @param policyDefinition policy to store
   */
  void store(PolicyDefinition policyDefinition);

  /**
   * Stores a policy configured for a dynamic api
   *
   * @param policy policy to store
   */
  void store(Policy policy);

  /**
   * Removes the files of the stored policy
   *
   * @param policyName policy name
   * @return Indicates if the file could or could not be removed.
   */
  boolean remove(String policyName);

  /**
   * @return list all the online policies stored locally
   */
  List<PolicyDefinition> onlinePolicies();

  /**
   * @return list all the offline policies stored locally
   */
  List<PolicyDefinition> offlinePolicies();

  /**
   * @param policyName name to check
   * @return indicates if the policy is already contained in the store
   */
  boolean contains(String policyName);

  /**
   * @param policyName name of the stored policy
   * @return the stored policy's config file
   */
  File getPolicyConfigFile(String policyName);

  /**
   * @param policyName name of the stored policy
   * @return properties for this policy
   */
  File getEncryptedPropertiesFile(String policyName);

  /**
   * Stores the last failure per API in the failed policies folder
   *
   * @param policyDefinition policy that failed to be deployed
   * @param apiKey           the API it failed for
   * @param exception        exception that generated the failure
   */
  void storeDeploymentFailure(PolicyDefinition policyDefinition, ApiKey apiKey, Exception exception);

  /**
   * Cleans the existing failure log since it's back online again
   *
   * @param policyDefinition       the policy that is back online
   * @param apiKey                 the API it is back online
   */
  void cleanDeploymentFailure(PolicyDefinition policyDefinition, ApiKey apiKey);

  /**
   * Deletes the failure file for an specific policy (for all APIs associated to it)
   *
   * @param policyName the policy that is back online
   */
  void cleanDeploymentFailures(String policyName);
}
