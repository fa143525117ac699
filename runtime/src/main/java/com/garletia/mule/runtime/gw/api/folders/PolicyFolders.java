package com.garletia.mule.runtime.gw.api.folders;

import java.io.File;

import org.mule.runtime.container.api.MuleFoldersUtil;

public class PolicyFolders {

  public static final String POLICY_TEMPLATES_FOLDER = "policy-templates";
  public static final String POLICIES_FOLDER = "policies";
  public static final String FAILED_POLICIES_FOLDER = "failed-policies";
  public static final String OFFLINE_POLICIES_FOLDER = "offline-policies";
  public static final String HDP_API_REGISTRY_FOLDER = "hdp-api-registry";

  private PolicyFolders() {}

  /**
   * Directory where policy templates and custom policies are extracted to the filesystem, created if necessary.
   *
   * @return top level directory to store policy templates and custom policies
   */
  public static File getPolicyTemplatesFolder() {
    // Lives under the policies folder, so both levels are created on first access; an existing
    // file at either path raises IllegalArgumentException.
    return createDirectoryIfNecessary(new File(getPoliciesFolder(), POLICY_TEMPLATES_FOLDER));
  }

  /**
   * Temporary location under the execution folder used during policy templates installation.
   * <p>
   * In other words, this temporary location will host plugins and ingested policies that still are not included in
   * {@link #POLICIES_FOLDER}
   *
   * @return the temporary policy templates folder
   */
  public static File getPolicyTemplatesTempFolder() {
    // Unlike the other getters, this folder is not created here; callers must create it before
    // writing into it.
    return new File(MuleFoldersUtil.getExecutionFolder(), POLICY_TEMPLATES_FOLDER);
  }

  /**
   * Policies folder under the Mule home folder, used by Gw to host application specific data like policies
   *
   * @return the policies folder
   */
  public static File getPoliciesFolder() {
    return createDirectoryIfNecessary(new File(MuleFoldersUtil.getMuleHomeFolder(), POLICIES_FOLDER));
  }

  /**
   * Every call re-checks and, if needed, creates both the policies folder and this subfolder.
   */
  public static File getOfflinePoliciesFolder() {
    return createDirectoryIfNecessary(new File(getPoliciesFolder(), OFFLINE_POLICIES_FOLDER));
  }

  public static File getApiRegistryFolder() {
    return createDirectoryIfNecessary(new File(getPoliciesFolder(), HDP_API_REGISTRY_FOLDER));
  }

  /**
   * Creates the directory if necessary, throwing an exception if permissions do not allow it or the path points to an existing
   * file.
   *
   * @param directory the directory to create
   * @return the given directory
   */
  public static File createDirectoryIfNecessary(File directory) {
    // The exists/isDirectory check comes first so an existing directory is accepted even though
    // mkdirs would return false for it; a plain file at the path fails both checks and throws.
    if ((directory.exists() && directory.isDirectory()) || directory.mkdirs()) {
      return directory;
    } else {
      throw new IllegalArgumentException("Required folder could not be created at " + directory.getAbsolutePath());
    }
  }

}
