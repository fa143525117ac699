/*
 * Maps policy storage onto one working directory: each policy gets a subfolder named after it,
 * while the reserved folders failed-policies, policy-templates, offline-policies and
 * hdp-api-registry hold other data. The listing methods for offline policies and failures return
 * empty lists when their folder does not exist.
 */
package com.garletia.mule.runtime.gw.policies.store;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Manages and knows where different files have to be persisted on disk.
 */
public class PolicyStoreFiles {

  private File policiesWorkingDir;

  public PolicyStoreFiles(File policiesWorkingDir) {
    this.policiesWorkingDir = policiesWorkingDir;
  }

  public List<File> listPolicyFolders() {
    // Reserved folder names are excluded so they are never read back as policy folders; plain
    // files are skipped too.
    return Arrays.asList(policiesWorkingDir.listFiles(file -> file.isDirectory()
        && !file.getName().equals("failed-policies")
        && !file.getName().equals("policy-templates")
        && !file.getName().equals("offline-policies")
        && !file.getName().equals("hdp-api-registry")));
  }

  public List<File> listOfflinePoliciesDescriptors() {
    File offlinePoliciesFolder = new File(policiesWorkingDir, "offline-policies");
    // Only plain files count as offline descriptors; subdirectories inside offline-policies are
    // skipped.
    return offlinePoliciesFolder.exists()
        ? Arrays.asList(offlinePoliciesFolder.listFiles(file -> !file.isDirectory()))
        : Collections.emptyList();
  }

  public File getFailedPoliciesFolder() {
    return new File(policiesWorkingDir, "failed-policies");
  }

  public List<File> listPolicyDeploymentFailures() {
    final File failedPoliciesFolder = getFailedPoliciesFolder();
    // Returns both files and directories found in failed-policies, with no filter.
    return failedPoliciesFolder.exists() ? Arrays.asList(getFailedPoliciesFolder().listFiles()) : Collections.emptyList();
  }

  public File getPolicyFolder(String policyName) {
    // Builds the path only; the folder may not exist yet.
    return new File(policiesWorkingDir, policyName);
  }
}
