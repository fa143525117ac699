package com.garletia.mule.runtime.gw.api;

import java.io.File;

import org.mule.runtime.container.api.MuleFoldersUtil;

/**
 * Resolves the policy-related folders under the Mule home and execution folders; every getter
 * except the temp folder creates its folder on demand.
 */
public class PolicyFolders
{
    public static final String POLICY_TEMPLATES_FOLDER = "policy-templates";
    public static final String POLICIES_FOLDER = "policies";
    public static final String FAILED_POLICIES_FOLDER = "failed-policies";
    public static final String OFFLINE_POLICIES_FOLDER = "offline-policies";
    public static final String HDP_API_REGISTRY_FOLDER = "hdp-api-registry";

    private PolicyFolders() {
    }

    /**
     * Returns the folder for the policy templates inside the policies folder, creating it if necessary
     */
    public static File getPolicyTemplatesFolder() {
        return createDirectoryIfNecessary(new File(getPoliciesFolder(), POLICY_TEMPLATES_FOLDER));
    }

    /**
     * Returns the temporary folder associated to the policy templates
     */
    public static File getPolicyTemplatesTempFolder() {
        // Returns the path without creating the folder, unlike the other getters.
        return new File(MuleFoldersUtil.getExecutionFolder(), POLICY_TEMPLATES_FOLDER);
    }

    /**
     * Returns the folder where all policies will be saved inside MULE_HOME
     */
    public static File getPoliciesFolder() {
        return createDirectoryIfNecessary(new File(MuleFoldersUtil.getMuleHomeFolder(), POLICIES_FOLDER));
    }

    /**
     * Returns the folder where offline policies will be saved
     */
    public static File getOfflinePoliciesFolder() {
        return createDirectoryIfNecessary(new File(getPoliciesFolder(), OFFLINE_POLICIES_FOLDER));
    }

    public static File createDirectoryIfNecessary(File directory) {
        // Succeeds when an existing directory is found or mkdirs creates it. If a regular file
        // already holds the path, mkdirs fails and the exception is thrown.
        if (directory.exists() && directory.isDirectory() || directory.mkdirs()) {
            return directory;
        } else {
            throw new IllegalArgumentException("Required folder could not be created at " + directory.getAbsolutePath());
        }
    }

}
