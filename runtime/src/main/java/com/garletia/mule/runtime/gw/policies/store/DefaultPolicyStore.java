package com.garletia.mule.runtime.gw.policies.store;

import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.createDirectoryIfNecessary;
import static com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor.errorMessage;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.serialization.OfflinePolicyDeserializationException;
import com.garletia.mule.runtime.gw.policies.serialization.PolicyDefinitionSerializer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * File based implementation of {@link PolicyStore}
 */
public class DefaultPolicyStore implements PolicyStore {

  public static final String POLICY_DEFINITION_JSON_FILE_NAME = "policy-definition.json";
  public static final String POLICY_CONFIG_XML_FILE_NAME = "policy.xml";
  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultPolicyStore.class);
  private final PolicyStoreFiles storeFiles;
  private PolicyDefinitionSerializer policyDefinitionSerializer = new PolicyDefinitionSerializer();
  private EncryptedPropertiesSerializer encryptedPropertiesSerializer;

  public DefaultPolicyStore(EncryptedPropertiesSerializer encryptedPropertiesSerializer) {
    // The root folder is read once here, so every path this store builds sits under the folder
    // returned at construction.
    this.storeFiles = new PolicyStoreFiles(PolicyFolders.getPoliciesFolder());
    this.encryptedPropertiesSerializer = encryptedPropertiesSerializer;
  }

  @Override
  public List<PolicyDefinition> load() {
    return loadPolicyDefinitions(storeFiles.listPolicyFolders());
  }

  @Override
  public List<PolicyDefinition> onlinePolicies() {
    // Re-reads and re-parses every policy folder on each call, since it goes through load.
    return load().stream().filter(PolicyDefinition::isOnline).collect(Collectors.toList());
  }

  @Override
  public List<PolicyDefinition> offlinePolicies() {
    // Offline policies come from a separate descriptor listing, not from the policy folders; a
    // descriptor that fails to deserialize becomes null and is filtered out without logging,
    // unlike load.
    return storeFiles.listOfflinePoliciesDescriptors().stream()
        .map(file -> {
          try {
            return policyDefinitionSerializer.deserializeOfflineFromFile(file);
          } catch (OfflinePolicyDeserializationException e) {
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public boolean contains(String policyName) {
    // Only folder existence is checked, so a folder whose JSON cannot be parsed still counts as
    // contained.
    return storeFiles.getPolicyFolder(policyName).exists();
  }

  @Override
  public File getPolicyConfigFile(String policyName) {
    // Builds the path without checking that the file exists; it is only written when a non-null
    // template was stored.
    return new File(storeFiles.getPolicyFolder(policyName), POLICY_CONFIG_XML_FILE_NAME);
  }

  @Override
  public File getEncryptedPropertiesFile(String policyName) {
    return new File(storeFiles.getPolicyFolder(policyName), "encrypted-properties.yaml");
  }

  @Override
  public boolean remove(String policyName) {
    try {
      // Returns true even when the policy had no folder, and failure logs are cleaned in either
      // case.
      if (contains(policyName)) {
        FileUtils.deleteDirectory(storeFiles.getPolicyFolder(policyName));
      }
      cleanDeploymentFailures(policyName);
      return true;
    } catch (IOException e) {
      LOGGER.warn("Error trying to delete policy folder {}. {}", policyName, errorMessage(e));
      return false;
    }
  }

  @Override
  public void store(PolicyDefinition policyDefinition) {
    File destFolder = storeFiles.getPolicyFolder(policyDefinition.getName());
    // The folder must exist before the serializer writes the JSON into it.
    createDirectoryIfNecessary(destFolder);
    try {
      storePolicyDefinition(policyDefinition, destFolder);
    } catch (IOException e) {
      throw new IllegalStateException("Unexpected error storing policy " + policyDefinition.getName(), e);
    }
  }

  @Override
  public void store(Policy policy) {
    File destFolder = storeFiles.getPolicyFolder(policy.getPolicyDefinition().getName());
    createDirectoryIfNecessary(destFolder);
    try {
      // Files are written in order: definition, template, encrypted properties; an IOException
      // partway leaves the earlier files in place and surfaces as an unchecked
      // IllegalStateException.
      storePolicyDefinition(policy.getPolicyDefinition(), destFolder);
      storePolicyConfiguration(policy.getResolvedTemplate(), destFolder);
      encryptedPropertiesSerializer.store(policy.getConfigFile(), destFolder);
    } catch (IOException e) {
      throw new IllegalStateException("Unexpected error storing policy " + policy.getPolicyDefinition().getName(), e);
    }
  }

  @Override
  public void storeDeploymentFailure(PolicyDefinition policyDefinition, ApiKey apiKey, Exception exception) {
    String fileName = deploymentFailureFileName(policyDefinition, apiKey);
    File failureFile = new File(storeFiles.getFailedPoliciesFolder(), fileName);
    try {
      // This first write replaces any earlier file for the same policy and API, so only the latest
      // failure is kept; commons-io creates the missing failed-policies folder.
      FileUtils.write(failureFile, "Error deploying policy " + policyDefinition.getName() + " to " + apiKey + ":\n");
      // The true flag appends the stack trace after the header line.
      FileUtils.write(failureFile, getStackTrace(exception), true);
    } catch (IOException e) {
      LOGGER.warn("Could not write failure to failed-policies for {}. {}", policyDefinition.getName(), errorMessage(e));
    }
  }

  @Override
  public void cleanDeploymentFailure(PolicyDefinition policyDefinition, ApiKey apiKey) {
    String fileName = deploymentFailureFileName(policyDefinition, apiKey);
    FileUtils.deleteQuietly(new File(storeFiles.getFailedPoliciesFolder(), fileName));
    // Removing the emptied folder means it exists only while some failure remains.
    if (storeFiles.listPolicyDeploymentFailures().isEmpty()) {
      FileUtils.deleteQuietly(storeFiles.getFailedPoliciesFolder());
    }
  }

  @Override
  public void cleanDeploymentFailures(String policyName) {
    storeFiles.listPolicyDeploymentFailures().stream()
        .filter(file -> policyName.equals(substringBefore(file.getName(), "@")))
        .forEach(FileUtils::deleteQuietly);
    if (storeFiles.listPolicyDeploymentFailures().isEmpty()) {
      FileUtils.deleteQuietly(storeFiles.getFailedPoliciesFolder());
    }
  }

  private List<PolicyDefinition> loadPolicyDefinitions(List<File> policyFolders) {
    // Each folder yields an empty or single-element stream, so unreadable folders vanish and the
    // rest keep the listing order.
    return policyFolders.stream()
        .map(this::loadPolicyDefinition)
        .flatMap(o -> o.map(Stream::of).orElseGet(Stream::empty))
        .collect(Collectors.toList());
  }

  private Optional<PolicyDefinition> loadPolicyDefinition(File policyFolder) {
    try {
      File policyFile = new File(policyFolder, POLICY_DEFINITION_JSON_FILE_NAME);
      // Any exception, not only I/O, is logged with the folder name and turned into an empty
      // result.
      return Optional.of(policyDefinitionSerializer.deserializeFromFile(policyFile));
    } catch (Exception e) {
      LOGGER.error("Could not read policy from JSON file in {}. {}", policyFolder.getName(), errorMessage(e));
      return Optional.empty();
    }
  }

  private void storePolicyConfiguration(String resolvedTemplate, File destFolder) throws IOException {
    // A null template writes nothing, so a policy.xml left by an earlier store stays on disk.
    if (resolvedTemplate != null) {
      FileUtils.write(new File(destFolder, POLICY_CONFIG_XML_FILE_NAME), resolvedTemplate);
    }
  }

  private void storePolicyDefinition(PolicyDefinition policyDefinition, File destFolder) throws IOException {
    policyDefinitionSerializer.serializeToFile(policyDefinition, new File(destFolder, POLICY_DEFINITION_JSON_FILE_NAME));
  }

  private String deploymentFailureFileName(PolicyDefinition policyDefinition, ApiKey apiKey) {
    return policyDefinition.getName() + "@" + apiKey.id() + ".log";
  }
}
