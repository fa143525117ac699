/*
 * Tests PolicyStoreFiles on its own, rooted at a fresh subfolder of the temporary mule.home. It
 * checks that listing policy folders skips the other folders the gateway creates, that listing
 * failures copes with no failed-policies folder, and that getting that folder's File does not
 * create it.
 */
package com.garletia.mule.runtime.gw.policies.store;

import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

public class PolicyStoreFilesTestCase extends AbstractMuleTestCase
{

    private static final String POLICY_NAME = "policy-name";

    @Rule
    public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

    private PolicyStoreFiles fileHandler;

    @Before
    public void setUp() throws IOException
    {
        fileHandler = new PolicyStoreFiles(muleHome.newFolder());
    }

    @Test
    public void listPolicyFoldersOnlyReturnsPolicyFolders()
    {
        // Return values are dropped, so these calls are here only for their side effect on the
        // folder tree, giving listPolicyFolders sibling folders it must skip.
        PolicyFolders.getPolicyTemplatesFolder();
        PolicyFolders.getOfflinePoliciesFolder();
        // Failed-policies and policy folders are made by hand with mkdir, since
        // getFailedPoliciesFolder alone does not create the folder.
        fileHandler.getFailedPoliciesFolder().mkdir();
        fileHandler.getPolicyFolder(POLICY_NAME).mkdir();

        List<File> folders = fileHandler.listPolicyFolders();

        // Only the folder made with the policy name may be listed; the templates, offline and
        // failed-policies folders must all be left out.
        assertThat(folders, hasSize(1));
        assertThat(folders.get(0).getName(), is(POLICY_NAME));
    }

    @Test
    public void listFailedPolicyFoldersReturnsEmptyWhenFailedPoliciesFolderDoesNotExist()
    {
        PolicyFolders.getPolicyTemplatesFolder();
        fileHandler.getPolicyFolder(POLICY_NAME).mkdir();

        // Nothing has created the failed-policies folder, so this must return an empty list
        // instead of failing on a missing folder.
        List<File> files = fileHandler.listPolicyDeploymentFailures();

        assertThat(files, empty());
    }

    @Test
    public void getFailedPoliciesFolderDoesNotCreateIt()
    {
        File folder = fileHandler.getFailedPoliciesFolder();

        assertThat(folder.exists(), is(false));
    }

}
