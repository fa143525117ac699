/*
 * Checks that PolicyDefinitionSerializer turns PolicyDefinition objects into JSON files and reads
 * JSON files back into online or offline definitions. The serialize tests write to a fresh
 * temporary file and compare its text with a classpath fixture under /json. The deserialize tests
 * read fixtures back and check each field. Some fixtures serve both directions, so a change to the
 * written format must keep those files readable by the deserialize tests. The negative offline
 * tests rely on the serializer raising OfflinePolicyDeserializationException for every malformed
 * or incomplete file.
 */
package com.garletia.mule.runtime.gw.policies.serialization;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.CONFIG_DATA;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.RESOURCE_POINTCUT;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.RESOURCE_POINTCUTS;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.RESOURCE_POINTCUT_2;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

/**
 * Extends the Mule test base class; the tests share no state apart from the read-only fixtures on
 * the classpath.
 */
public class PolicyDefinitionSerializerTestCase extends AbstractMuleTestCase {

    /**
     * Passed as the version argument to every PolicyDefinition built here, so the expected JSON
     * fixtures must contain this exact string.
     */
    private static final String POLICY_VERSION = "version";
    /**
     * An explicit configuration version, given as the second PolicyConfiguration argument; the
     * hash fixtures must carry it unchanged.
     */
    private static final String CONFIG_HASH = "202020202";
    /**
     * JUnit 4 creates a new instance of the test class for each test method, so each test gets its
     * own serializer.
     */
    private PolicyDefinitionSerializer policyDefinitionSerializer = new PolicyDefinitionSerializer();

    @Test
    public void serializeFullDefinition() throws IOException {
        // Each test writes to its own new file, so no test can see another test's output.
        File destFile = createTempFile();
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(CONFIG_DATA);
        // The order value 1 and the name "policyId" must match the fixture text exactly, since the
        // comparison below is a plain string equality.
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", POLICY_VERSION, POLICY_TEMPLATE_KEY, API_KEY, RESOURCE_POINTCUTS, 1, policyConfiguration);

        policyDefinitionSerializer.serializeToFile(policyDefinition, destFile);

        // Both sides are trimmed, so a trailing newline in the fixture or the output does not fail
        // the test, but any other difference in whitespace, key order or layout does. This fixture
        // is also read back by deserializeFullDefinition.
        Assert.assertEquals(IOUtils.toString(this.getClass().getResourceAsStream("/json/full-definition.json"), StandardCharsets.UTF_8).trim(), FileUtils.readFileToString(destFile).trim());
    }

    @Test
    public void serializeFullDefinitionWithHash() throws IOException {
        File destFile = createTempFile();
        // The same definition as the test above, with an explicit configuration hash added, so the
        // two expected files should differ only in the hash they carry.
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(CONFIG_DATA, CONFIG_HASH);
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", POLICY_VERSION, POLICY_TEMPLATE_KEY, API_KEY, RESOURCE_POINTCUTS, 1, policyConfiguration);

        policyDefinitionSerializer.serializeToFile(policyDefinition, destFile);

        // The hash fixture is reused by deserializeFullDefinitionWithHash, which checks that the
        // stored hash comes back as the configuration version.
        Assert.assertEquals(IOUtils.toString(this.getClass().getResourceAsStream("/json/full-definition-hash.json"), StandardCharsets.UTF_8).trim(), FileUtils.readFileToString(destFile).trim());
    }

    @Test
    public void serializeWithoutResourcePointcuts() throws IOException {
        File destFile = createTempFile();
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(CONFIG_DATA);
        // An empty list, not null, is passed for the pointcuts;
        // deserializeWithoutResourcePointcuts reads this same fixture and expects an empty list
        // back.
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", POLICY_VERSION, POLICY_TEMPLATE_KEY, API_KEY, Lists.newArrayList(), 1, policyConfiguration);

        policyDefinitionSerializer.serializeToFile(policyDefinition, destFile);

        Assert.assertEquals(IOUtils.toString(this.getClass().getResourceAsStream("/json/no-resource-pointcuts-definition.json"), StandardCharsets.UTF_8).trim(), FileUtils.readFileToString(destFile).trim());
    }

    @Test
    public void serializeWithoutConfigData() throws IOException {
        File destFile = createTempFile();
        // A configuration whose data is null, to pin down how the serializer writes a definition
        // with no configuration data.
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", POLICY_VERSION, POLICY_TEMPLATE_KEY, API_KEY, RESOURCE_POINTCUTS, 1, new PolicyConfiguration(null));

        policyDefinitionSerializer.serializeToFile(policyDefinition, destFile);

        Assert.assertEquals(IOUtils.toString(this.getClass().getResourceAsStream("/json/no-config-data-definition.json"), StandardCharsets.UTF_8).trim(), FileUtils.readFileToString(destFile).trim());
    }

    @Test
    public void deserializeFullDefinition() throws IOException {
        // getFile on the resource URL yields a file-system path, so the fixtures must be unpacked
        // on disk rather than packed inside a jar. A missing resource makes getResource return
        // null, and the test then fails with a NullPointerException instead of reaching the
        // serializer.
        File file = new File(this.getClass().getResource("/json/full-definition.json").getFile());

        PolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeFromFile(file);

        // The expected name is built from the template asset id, a hyphen and the policy id; it is
        // not read directly from a name field.
        assertThat(policyDefinition.getName(), is(POLICY_TEMPLATE_KEY.getAssetId() + "-policyId"));
        assertThat(policyDefinition.getTemplateKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertEquals(1, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        // assertEquals compares the boxed Integer values with equals, so only the number 1 matters
        // here, not object identity.
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertEquals(policyDefinition.getConfigurationData().getConfiguration(), CONFIG_DATA);
        Assert.assertEquals(2, policyDefinition.getHttpResourcePointcuts().size());
        // The cast lets the test read method and path. If deserialization produced a pointcut of
        // another type, the test would fail with a ClassCastException. The list order must follow
        // the fixture order, with RESOURCE_POINTCUT first.
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getMethod(), RESOURCE_POINTCUT.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getPath(), RESOURCE_POINTCUT.getPath());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getMethod(), RESOURCE_POINTCUT_2.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getPath(), RESOURCE_POINTCUT_2.getPath());

        // This fixture is written without an explicit hash, so the expected configuration version
        // is the decimal string of the configuration's hashCode. For example, a hashCode of -42
        // would give "-42".
        Assert.assertEquals(String.valueOf(policyDefinition.getConfigurationData().getConfiguration().hashCode()), policyDefinition.getConfigurationData().getConfigurationVersion());
        // Definitions read with deserializeFromFile are expected to be online, unlike those from
        // deserializeOfflineFromFile.
        Assert.assertTrue(policyDefinition.isOnline());
    }


    @Test
    public void deserializeFullDefinitionNoHash() throws IOException {
        // Uses a separate fixture named for the no-hash case and makes the same checks as
        // deserializeFullDefinition, including the hashCode-based version.
        File file = new File(this.getClass().getResource("/json/full-definition-no-hash.json").getFile());

        PolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeFromFile(file);

        assertThat(policyDefinition.getName(), is(POLICY_TEMPLATE_KEY.getAssetId() + "-policyId"));
        assertThat(policyDefinition.getTemplateKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertEquals(1, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertEquals(policyDefinition.getConfigurationData().getConfiguration(), CONFIG_DATA);
        Assert.assertEquals(2, policyDefinition.getHttpResourcePointcuts().size());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getMethod(), RESOURCE_POINTCUT.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getPath(), RESOURCE_POINTCUT.getPath());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getMethod(), RESOURCE_POINTCUT_2.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getPath(), RESOURCE_POINTCUT_2.getPath());

        // With no hash in the file, the version must again be computed from the configuration's
        // hashCode.
        Assert.assertEquals(String.valueOf(policyDefinition.getConfigurationData().getConfiguration().hashCode()), policyDefinition.getConfigurationData().getConfigurationVersion());
        Assert.assertTrue(policyDefinition.isOnline());
    }

    @Test
    public void deserializeFullDefinitionWithHash() throws IOException {
        File file = new File(this.getClass().getResource("/json/full-definition-hash.json").getFile());

        PolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeFromFile(file);

        assertThat(policyDefinition.getName(), is(POLICY_TEMPLATE_KEY.getAssetId() + "-policyId"));
        assertThat(policyDefinition.getTemplateKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertEquals(1, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertEquals(policyDefinition.getConfigurationData().getConfiguration(), CONFIG_DATA);
        Assert.assertEquals(2, policyDefinition.getHttpResourcePointcuts().size());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getMethod(), RESOURCE_POINTCUT.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getPath(), RESOURCE_POINTCUT.getPath());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getMethod(), RESOURCE_POINTCUT_2.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getPath(), RESOURCE_POINTCUT_2.getPath());

        // When the file does carry a hash, the exact stored string must come back instead of a
        // value computed from hashCode.
        Assert.assertEquals(CONFIG_HASH, policyDefinition.getConfigurationData().getConfigurationVersion());
        Assert.assertTrue(policyDefinition.isOnline());
    }

    @Test
    public void deserializeFullDefinitionDifferentIdentation() throws IOException {
        // Holds the same content as the full definition with different whitespace, so parsing must
        // not depend on indentation.
        File file = new File(this.getClass().getResource("/json/full-definition-different-identation.json").getFile());

        PolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeFromFile(file);

        assertThat(policyDefinition.getName(), is(POLICY_TEMPLATE_KEY.getAssetId() + "-policyId"));
        assertThat(policyDefinition.getTemplateKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertEquals(1, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertEquals(policyDefinition.getConfigurationData().getConfiguration(), CONFIG_DATA);
        Assert.assertEquals(2, policyDefinition.getHttpResourcePointcuts().size());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getMethod(), RESOURCE_POINTCUT.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(0)).getPath(), RESOURCE_POINTCUT.getPath());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getMethod(), RESOURCE_POINTCUT_2.getMethod());
        Assert.assertEquals(((HttpResourcePointcut) policyDefinition.getHttpResourcePointcuts().get(1)).getPath(), RESOURCE_POINTCUT_2.getPath());

        // Unlike the other full-definition tests, this one does not check the configuration
        // version.
        Assert.assertTrue(policyDefinition.isOnline());
    }

    @Test
    public void deserializeWithoutResourcePointcuts() throws IOException {
        File file = new File(this.getClass().getResource("/json/no-resource-pointcuts-definition.json").getFile());

        PolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeFromFile(file);

        assertThat(policyDefinition.getName(), is(POLICY_TEMPLATE_KEY.getAssetId() + "-policyId"));
        assertThat(policyDefinition.getTemplateKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertEquals(1, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertEquals(policyDefinition.getConfigurationData().getConfiguration(), CONFIG_DATA);
        // The pointcut list is expected to be empty, not null; calling isEmpty on null would fail
        // the test with a NullPointerException.
        Assert.assertTrue(policyDefinition.getHttpResourcePointcuts().isEmpty());
        Assert.assertTrue(policyDefinition.isOnline());
    }

    @Test
    public void deserializeOffline() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-single-api-definition.json").getFile());

        // The offline path returns an OfflinePolicyDefinition and applies stricter validation, as
        // the exception tests below show.
        OfflinePolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeOfflineFromFile(file);

        // The expected name matches the fixture's file name without its .json extension, and not
        // the template-plus-id form used for online definitions.
        Assert.assertEquals(policyDefinition.getName(), "offline-single-api-definition");
        Assert.assertEquals(1, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertTrue(policyDefinition.getHttpResourcePointcuts().isEmpty());
        // Offline definitions must report isOnline as false.
        Assert.assertFalse(policyDefinition.isOnline());
    }

    @Test
    public void deserializeOfflineMultipleApis() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-multiple-apis-definition.json").getFile());

        OfflinePolicyDefinition policyDefinition = policyDefinitionSerializer.deserializeOfflineFromFile(file);

        Assert.assertEquals(policyDefinition.getName(), "offline-multiple-apis-definition");
        // A single offline file may target several APIs; the keys must come back in file order,
        // with API_KEY before API_KEY_2.
        Assert.assertEquals(2, policyDefinition.getApiKeys().size());
        Assert.assertEquals(policyDefinition.getApiKeys().get(0), API_KEY);
        Assert.assertEquals(policyDefinition.getApiKeys().get(1), API_KEY_2);
        Assert.assertEquals(policyDefinition.getOrder(), new Integer(1));
        Assert.assertTrue(policyDefinition.getHttpResourcePointcuts().isEmpty());
        Assert.assertFalse(policyDefinition.isOnline());
    }

    /**
     * Each test from here to the end passes only if deserializeOfflineFromFile throws
     * OfflinePolicyDeserializationException. Any other exception, such as a parse error escaping
     * unwrapped or a missing fixture, fails the test.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeInvalidDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-invalid-field-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * The file is not valid JSON, so a syntax error must also surface as
     * OfflinePolicyDeserializationException.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeInvalidJson() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-invalid-json.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * An offline file with no API section must be rejected instead of yielding a definition with
     * no API keys.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingApiDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-api-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * Order is required in offline files.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingOrderDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-order-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * An order that is present but cannot be used as an order value must be rejected.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeInvalidOrder() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-invalid-order-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * An API entry that lacks its id must be rejected.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingApiIdDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-api-id-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * The template reference is required as a whole. The next three tests check that each of its
     * parts, group id, asset id and version, is also required.
     */
    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingTemplateDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-template-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingTemplateGroupIdDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-template-group-id-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingTemplateAssetIdDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-template-asset-id-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    @Test(expected = OfflinePolicyDeserializationException.class)
    public void deserializeMissingTemplateVersionDefinition() throws IOException {
        File file = new File(this.getClass().getResource("/json/offline-missing-template-version-definition.json").getFile());

        policyDefinitionSerializer.deserializeOfflineFromFile(file);
    }

    /**
     * Creates the output file for the serialize tests; File.createTempFile makes a new uniquely
     * named empty file in the system temp directory.
     */
    private File createTempFile() throws IOException {
        File tempFile = File.createTempFile("pre", "suf");
        // Deletion happens only when the JVM exits, not after each test, so the files stay on disk
        // for the rest of the run.
        tempFile.deleteOnExit();
        return tempFile;
    }

}
