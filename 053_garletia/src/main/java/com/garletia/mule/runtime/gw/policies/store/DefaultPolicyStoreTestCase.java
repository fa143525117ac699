/*
 * Tests that DefaultPolicyStore keeps policies on disk, checked from outside through a
 * PolicyStoreFiles handler that reads the same policies folder. Each test stores policies or
 * deployment failures through the store, then asserts on the folders, files and contents the
 * handler finds, or on what the store reads back. The files covered are policy.xml and
 * policy-definition.json in a per-policy folder, plus .log files in a failed-policies folder.
 * Store, handler and a baseline definition are rebuilt before every test, and the temporary
 * mule.home rule gives each test its own folder tree.
 */
package com.garletia.mule.runtime.gw.policies.store;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.CONFIG_DATA;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.RESOURCE_POINTCUTS;
import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.getPoliciesFolder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

public class DefaultPolicyStoreTestCase extends AbstractMuleTestCase
{

    /**
     * Shared by every definition here, so version never tells two test policies apart; only the id
     * and order change between them.
     */
    private static final String POLICY_VERSION = "version";
    /**
     * Written to policy.xml and compared verbatim, so the store must save this text unchanged;
     * nothing in these tests parses it as XML.
     */
    private static final String VALID_POLICY_CONFIG = "valid XML";
    private static final String UPDATED_VALID_POLICY_CONFIG = "Updated XML";

    /**
     * Gives each test its own temporary folder tied to the mule.home system property, so files
     * written by one test cannot show up in another's listings.
     */
    @Rule
    public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

    private PolicyDefinition policyDefinition;
    /**
     * Reads the folder the store writes to, which lets tests check layout and file names without
     * going through the store's own API.
     */
    private PolicyStoreFiles fileHandler;
    private PolicyStore store;

    @Before
    public void setUp()
    {
        store = new DefaultPolicyStore(new EncryptedPropertiesSerializer());
        fileHandler = new PolicyStoreFiles(getPoliciesFolder());
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(CONFIG_DATA);
        // Baseline definition with order 1, resource pointcuts and config data; its JSON form must
        // match /json/full-definition.json.
        policyDefinition = new PolicyDefinition("policyId", POLICY_VERSION, POLICY_TEMPLATE_KEY, API_KEY, RESOURCE_POINTCUTS, 1, policyConfiguration);
    }

    @Test
    public void validPolicyCorrectlyStored() throws IOException
    {
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));

        File policyFolder = fileHandler.getPolicyFolder(policyDefinition.getName());
        File policyConfigXml = new File(policyFolder, "policy.xml");
        File policyDefinitionJson = new File(policyFolder, "policy-definition.json");

        // Exactly one folder proves a single store call creates one per-policy folder and nothing
        // else that listPolicyFolders would count.
        assertThat(fileHandler.listPolicyFolders(), hasSize(1));
        assertTrue(policyFolder.exists());
        assertTrue(policyConfigXml.exists());
        assertTrue(policyDefinitionJson.exists());
        assertEquals(VALID_POLICY_CONFIG, FileUtils.readFileToString(policyConfigXml));
        // Both sides are trimmed, so only a trailing newline may differ between the resource and
        // the written JSON.
        assertEquals(IOUtils.toString(getClass().getResourceAsStream("/json/full-definition.json"), StandardCharsets.UTF_8).trim(),
                     FileUtils.readFileToString(policyDefinitionJson).trim());

    }

    @Test
    public void containsValidPolicy()
    {
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));
        boolean contains = store.contains(policyDefinition.getName());
        assertTrue(contains);
    }

    @Test
    public void validPolicyCorrectlyDeleted()
    {
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));
        // Removal is by name alone, and it must delete the whole folder, not only its two files.
        store.remove(policyDefinition.getName());
        File policyFolder = fileHandler.getPolicyFolder(policyDefinition.getName());
        File policyConfigXml = new File(policyFolder, "policy.xml");
        File policyDefinitionJson = new File(policyFolder, "policy-definition.json");

        assertThat(fileHandler.listPolicyFolders(), empty());
        assertFalse(policyFolder.exists());
        assertFalse(policyConfigXml.exists());
        assertFalse(policyDefinitionJson.exists());

    }

    @Test
    public void validPolicyCorrectlyUpdated() throws IOException
    {
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));
        // Same id "policyId" as the baseline, so this store call must overwrite the existing
        // folder; it also drops pointcuts and config data and moves order from 1 to 2, which
        // /json/updated-definition.json must reflect.
        PolicyDefinition updatedPolicyDefinition = new PolicyDefinition("policyId", POLICY_VERSION, POLICY_TEMPLATE_KEY,
                                                                        API_KEY, null, 2, new PolicyConfiguration(null));
        store.store(new Policy(null, updatedPolicyDefinition, UPDATED_VALID_POLICY_CONFIG));

        File policyFolder = fileHandler.getPolicyFolder(policyDefinition.getName());
        File policyConfigXml = new File(policyFolder, "policy.xml");
        File policyDefinitionJson = new File(policyFolder, "policy-definition.json");

        // Still one folder after two store calls: a second store with the same name replaces
        // rather than adds.
        assertThat(fileHandler.listPolicyFolders(), hasSize(1));
        assertTrue(policyFolder.exists());
        assertTrue(policyConfigXml.exists());
        assertTrue(policyDefinitionJson.exists());
        assertEquals(UPDATED_VALID_POLICY_CONFIG, FileUtils.readFileToString(policyConfigXml));
        assertEquals(IOUtils.toString(getClass().getResourceAsStream("/json/updated-definition.json"), StandardCharsets.UTF_8)
                            .trim(), FileUtils.readFileToString(policyDefinitionJson).trim());

    }

    @Test
    public void storeDeploymentFailures()
    {
        // Same definition, two API keys: the store must keep one failure log per key rather than
        // overwriting the first.
        store.storeDeploymentFailure(policyDefinition, API_KEY, new RuntimeException("My message exception"));
        store.storeDeploymentFailure(policyDefinition, API_KEY_2, new RuntimeException("My message exception"));

        List<String> fileNames = fileHandler.listPolicyDeploymentFailures().stream()
                .map(File::getName)
                .collect(Collectors.toList());

        assertThat(fileNames, hasSize(2));
        // The two expected names differ only after the '@', and the two calls differ only in API
        // key, so the key must be part of the log file name.
        assertThat(fileNames, hasItems("policyTemplate-policyId@1.log", "policyTemplate-policyId@2.log"));
    }

    @Test
    public void cleanDeploymentFailures()
    {
        store.storeDeploymentFailure(policyDefinition, API_KEY, new RuntimeException("My message exception"));
        store.storeDeploymentFailure(policyDefinition, API_KEY_2, new RuntimeException("My message exception"));

        // Cleaning one key's failure must leave the other key's log in place.
        store.cleanDeploymentFailure(policyDefinition, API_KEY);

        assertThat(fileHandler.listPolicyDeploymentFailures(), hasSize(1));
        assertThat(fileHandler.listPolicyDeploymentFailures().get(0).getName(), is("policyTemplate-policyId@2.log"));
    }

    @Test
    public void cleanDeploymentFailuresDeletesFolder()
    {
        store.storeDeploymentFailure(policyDefinition, API_KEY, new RuntimeException("My message exception"));

        store.cleanDeploymentFailure(policyDefinition, API_KEY);

        // Removing the last failure log must delete the failed-policies folder itself, not leave
        // it empty.
        assertThat(fileHandler.getFailedPoliciesFolder().exists(), is(false));
    }

    @Test
    public void cleanMultipleDeploymentFailures()
    {
        store.storeDeploymentFailure(policyDefinition, API_KEY, new RuntimeException("My message exception"));
        store.storeDeploymentFailure(policyDefinition, API_KEY_2, new RuntimeException("My message exception"));

        // Cleans every failure for the policy name at once, whatever API key each was stored
        // under.
        store.cleanDeploymentFailures(policyDefinition.getName());

        assertThat(fileHandler.getFailedPoliciesFolder().exists(), is(false));
    }

    @Test
    public void deleteRemovesFailures()
    {
        store.storeDeploymentFailure(policyDefinition, API_KEY, new RuntimeException("My message exception"));
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));

        // remove must also clear the policy's failure logs; the failure is stored first so both
        // kinds of file exist before removal.
        store.remove(policyDefinition.getName());

        assertThat(fileHandler.listPolicyFolders(), empty());
        assertThat(fileHandler.getFailedPoliciesFolder().exists(), is(false));
    }

    @Test
    public void loadAll()
    {
        // Second policy with a distinct id, so it gets its own folder; null pointcuts and order 2
        // also check that those values survive the round trip.
        final PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId-2", POLICY_VERSION, POLICY_TEMPLATE_KEY,
                                                                        API_KEY, null, 2, new PolicyConfiguration(null));
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));
        store.store(new Policy(null, policyDefinition2, VALID_POLICY_CONFIG));

        // Reads definitions back from disk; the contains checks below rely on PolicyDefinition
        // equality between what was stored and what is loaded.
        List<PolicyDefinition> allPolicies = store.load();

        assertThat(allPolicies, hasSize(2));
        assertTrue(allPolicies.contains(policyDefinition));
        assertTrue(allPolicies.contains(policyDefinition2));
    }

    @Test
    public void onlinePolicies()
    {
        final PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId-2", POLICY_VERSION, POLICY_TEMPLATE_KEY,
                                                                        API_KEY, null, 1, new PolicyConfiguration(null));
        // Stored through the same store call as the others, but as an OfflinePolicyDefinition, so
        // onlinePolicies must leave it out by type and return only the other two.
        final PolicyDefinition offlinePolicy = new OfflinePolicyDefinition("policyId-3", POLICY_TEMPLATE_KEY, API_KEY,
                                                                           null, 1, new PolicyConfiguration(null));
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));
        store.store(new Policy(null, policyDefinition2, VALID_POLICY_CONFIG));
        store.store(new Policy(null, offlinePolicy, VALID_POLICY_CONFIG));

        List<PolicyDefinition> onlinePolicies = store.onlinePolicies();

        assertThat(onlinePolicies, hasSize(2));
        assertThat(onlinePolicies, hasItems(policyDefinition, policyDefinition2));
    }

    @Test
    public void offlinePolicies() throws URISyntaxException, IOException
    {
        store.store(new Policy(null, policyDefinition, VALID_POLICY_CONFIG));

        // Definitions are copied straight into the offline folder, not stored, so offlinePolicies
        // must read that folder and ignore the policy stored above.
        FileUtils.copyFileToDirectory(definitionFile(), PolicyFolders.getOfflinePoliciesFolder());
        FileUtils.copyFileToDirectory(anotherDefinitionFile(), PolicyFolders.getOfflinePoliciesFolder());
        FileUtils.copyFileToDirectory(invalidDefinitionFile(), PolicyFolders.getOfflinePoliciesFolder());

        List<PolicyDefinition> offlinePolicies = store.offlinePolicies();
        List<String> policyNames = offlinePolicies.stream().map(PolicyDefinition::getName).collect(Collectors.toList());

        // Three files are copied, but only two may come back: the definition with an invalid field
        // must be skipped, not fail the whole call.
        assertThat(offlinePolicies, hasSize(2));
        // The expected names are the base names of the two copied JSON files.
        assertThat(policyNames, hasItems("offline-multiple-apis-definition", "offline-single-api-definition"));
    }

    private File definitionFile() throws URISyntaxException
    {
        return new File(getClass().getResource("/json/offline-single-api-definition.json").toURI());
    }

    private File anotherDefinitionFile() throws URISyntaxException
    {
        return new File(getClass().getResource("/json/offline-multiple-apis-definition.json").toURI());
    }

    /**
     * Test resource whose definition carries an invalid field; used to check that offlinePolicies
     * drops it.
     */
    private File invalidDefinitionFile() throws URISyntaxException
    {
        return new File(getClass().getResource("/json/offline-invalid-field-definition.json").toURI());
    }

}
