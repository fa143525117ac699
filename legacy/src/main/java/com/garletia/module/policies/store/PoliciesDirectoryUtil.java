/*
 * Resolves and manages the on-disk policy folders: "policies" under the mule.home system property,
 * with a "failedPolicies" subfolder for definitions that could not be applied. The main folder is
 * created on demand by each call that goes through getDirectory(). The failed folder is created
 * only when a failed policy is stored and is deleted again once its last file is removed.
 */
package com.garletia.module.policies.store;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Utility to deal with the policies directory.
 */
public final class PoliciesDirectoryUtil {

    private static final String POLICIES_FOLDER = "policies";
    private static final String FAILED_POLICIES_FOLDER = "failedPolicies";

    private static final Logger LOGGER = Logger.getLogger(PoliciesDirectoryUtil.class);

    private File policiesDirectory;
    private File failedPoliciesDirectory;

    public PoliciesDirectoryUtil() {
        // If mule.home is unset this is null, and File(null, child) then resolves "policies"
        // against the working directory.
        String muleHome = System.getProperty("mule.home");
        this.policiesDirectory = new File(muleHome, POLICIES_FOLDER);
        this.failedPoliciesDirectory = new File(policiesDirectory, FAILED_POLICIES_FOLDER);
    }

    /**
     * Calls getDirectory() first, so the folder exists before listing, and returns only names
     * ending in ".xml".
     */
    public File[] getPolicyFiles() {
        return this.getDirectory().listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
    }

    /**
     * Returns null rather than a non-existent File, so callers can test the result directly.
     */
    public File getFailedPolicyFile(String policyFileName) {
        File file = new File(failedPoliciesDirectory, policyFileName);
        if (!file.exists()) {
            return null;
        }

        return file;
    }

    public void storePolicy(String policyFileName, String policyDefinition) throws IOException {
        File policy = new File(getDirectory(), policyFileName);
        // Overwrites any existing file of that name, using the platform default charset.
        FileUtils.write(policy, policyDefinition);
    }

    public void storeFailedPolicy(String policyFileName, String definition) throws IOException {
        LOGGER.warn("Storing failed policy " + policyFileName);
        createDirectoryIfNecessary(failedPoliciesDirectory);
        File failedPolicy = new File(failedPoliciesDirectory, policyFileName);
        FileUtils.write(failedPolicy, definition);
    }

    public boolean removePolicy(String policyName) {
        return FileUtils.deleteQuietly(new File(getDirectory(), policyName));
    }

    /**
     * Returns false without touching the disk when the failed folder has never been created.
     */
    public boolean removeFailedPolicy(String policyName) {
        if (!failedPoliciesDirectory.exists())
            return false;

        LOGGER.debug("Removing failed policy " + policyName);
        boolean deleted = FileUtils.deleteQuietly(new File(failedPoliciesDirectory, policyName));
        //Remove the failed policies directory once it is empty
        if (failedPoliciesDirectory.listFiles().length == 0)
            FileUtils.deleteQuietly(failedPoliciesDirectory);
        return deleted;
    }

    public boolean existsPolicy(String policyName) {
        return new File(getDirectory(), policyName).exists();
    }

    /**
     * Every call may create the folder and throws IllegalArgumentException if it cannot.
     */
    public File getDirectory() {
        createDirectoryIfNecessary(policiesDirectory);
        return policiesDirectory;
    }

    /**
     * Unlike getDirectory(), this does not create the folder, so the returned File may not exist.
     */
    public File getFailedPoliciesDirectory() {
        return failedPoliciesDirectory;
    }

    private File createDirectoryIfNecessary(File directory) {
        // Also covers a regular file sitting at the path: mkdirs then fails and the exception is
        // thrown.
        if (!directory.exists() || !directory.isDirectory()) {
            if (!directory.mkdirs()) {
                throw new IllegalArgumentException("Policies directory could not be created at " + directory.getAbsolutePath());
            }
        }
        return directory;
    }
}
