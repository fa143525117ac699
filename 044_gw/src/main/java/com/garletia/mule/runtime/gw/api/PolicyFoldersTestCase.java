/*
 * JUnit tests that each call one PolicyFolders getter and check that the returned folder exists on
 * disk, with a fresh temporary folder supplied through the mule.home system property.
 */
package com.garletia.mule.runtime.gw.api;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

public class PolicyFoldersTestCase {

    @Rule
    public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

    @Test
    public void getPoliciesFolderCreatesIt() {
        File folder = PolicyFolders.getPoliciesFolder();
        // This passes only if the getter creates the folder, because the temporary mule.home
        // starts empty for each test.
        assertTrue(folder.exists());
    }

    @Test
    public void getOfflinePoliciesFolderCreatesIt() {
        File folder = PolicyFolders.getOfflinePoliciesFolder();
        assertTrue(folder.exists());
    }
}
