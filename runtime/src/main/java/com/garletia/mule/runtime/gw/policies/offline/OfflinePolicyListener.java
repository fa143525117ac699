/*
 * Reacts to file events from a commons-io directory monitor by deploying, redeploying or removing
 * offline policies. Created and changed files are validated and deserialized into a definition,
 * which is handed to the multiplexing deployment service; a read failure is logged and the event
 * is dropped. Deleted files are neither validated nor deserialized: the serializer derives a
 * policy id from the file, and the policy is removed by that id.
 */
package com.garletia.mule.runtime.gw.policies.offline;

import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;
import com.garletia.mule.runtime.gw.policies.lifecyle.PolicySetDeploymentListener;
import com.garletia.mule.runtime.gw.policies.serialization.OfflinePolicyDeserializationException;
import com.garletia.mule.runtime.gw.policies.serialization.PolicyDefinitionSerializer;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors a specific directory listening for changes on its files.
 * <p><br/>
 * Used internally to load offline policies
 */
public class OfflinePolicyListener extends FileAlterationListenerAdaptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(OfflinePolicyListener.class);

  private final PolicyDefinitionSerializer serializer;
  private final MultiplexingPolicyDeploymentService policyDeploymentService;
  private final List<PolicySetDeploymentListener> deploymentListeners = new CopyOnWriteArrayList<>();

  public OfflinePolicyListener(final MultiplexingPolicyDeploymentService policyDeploymentService) {
    this.policyDeploymentService = policyDeploymentService;
    // One serializer per listener, used both to read definitions and to derive ids on deletion.
    serializer = new PolicyDefinitionSerializer();
  }

  @Override
  public void onFileCreate(final File definitionFile) {
    policyDefinition(definitionFile).ifPresent(policyDefinition -> {
      LOGGER.debug("New offline policy detected: {}", policyDefinition.getName());
      policyDeploymentService.newPolicy(policyDefinition);
    });
  }

  @Override
  public void onFileChange(final File definitionFile) {
    policyDefinition(definitionFile).ifPresent(policyDefinition -> {
      LOGGER.debug("Modification detected on offline policy {}", policyDefinition.getName());
      // The deployed version is removed before the new one is deployed; if the changed file fails
      // validation or parsing, nothing is removed and the old policy stays.
      policyDeploymentService.removePolicy(policyDefinition);
      policyDeploymentService.newPolicy(policyDefinition);
    });
  }

  @Override
  public void onFileDelete(final File definitionFile) {
    // Removal is requested even if the file never held a valid definition.
    final String policyId = serializer.policyIdFromFile(definitionFile);
    LOGGER.debug("Offline policy removal detected: {}", policyId);
    policyDeploymentService.removePolicyById(policyId);
  }

  void addPolicyDeploymentListener(final PolicySetDeploymentListener listener) {
    deploymentListeners.add(listener);
  }

  private Optional<OfflinePolicyDefinition> policyDefinition(final File definitionFile) {
    try {
      // Only OfflinePolicyDeserializationException is caught; it is logged and turned into an
      // empty result, so the calling handler skips the event.
      OfflinePolicyDefinitionValidator.validate(definitionFile);
      return Optional.of(serializer.deserializeOfflineFromFile(definitionFile));
    } catch (OfflinePolicyDeserializationException e) {
      LOGGER.error("Error reading offline policy definition: " + ExceptionDescriptor.errorMessage(e));
    }
    return Optional.empty();
  }
}
