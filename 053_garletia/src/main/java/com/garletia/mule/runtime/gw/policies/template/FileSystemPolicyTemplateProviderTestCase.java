/*
 * Tests a policy template provider that reads template archives from the file system and falls
 * back to the platform client for templates it cannot find locally. Each test either places a
 * template JAR and YAML in the policy templates folder, or stubs the mocked platform client to
 * return them as download streams. It then calls provide and checks the returned template, what
 * ended up in the templates temp folder, and which collaborators were called. setUp builds a fresh
 * provider around a mocked descriptor factory that always returns one shared descriptor. The
 * private helpers at the end build real zip archives, and one of them damages the archive on
 * purpose to force an extraction failure.
 */
package com.garletia.mule.runtime.gw.policies.template;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.getPolicyTemplatesFolder;
import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.getPolicyTemplatesTempFolder;
import static org.apache.commons.io.FileUtils.openInputStream;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static org.mule.tck.ZipUtils.compress;
import static uk.org.lidalia.slf4jext.Level.DEBUG;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.model.EmptyPolicySpecification;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateAssetException;
import com.garletia.mule.runtime.gw.policies.template.provider.FileSystemPolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.provider.GatewayPolicyTemplateDescriptorFactory;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.tck.ZipUtils.ZipResource;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

public class FileSystemPolicyTemplateProviderTestCase extends AbstractMuleTestCase {

    /**
     * Classpath resources copied in as the template YAML: the valid one yields a real
     * specification, and the invalid one exercises the fallback to an empty specification.
     */
    private static final String VALID_YAML_RESOURCE = "/specs/client-id-enforcement.yaml";
    private static final String INVALID_YAML_RESOURCE = "/specs/invalid.yaml";

    /**
     * Creates a new temporary folder for each test and points the mule.home system property at it,
     * so every test starts with empty policy template folders.
     */
    @Rule
    public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");
    /**
     * The single descriptor the mocked factory returns for any arguments; the tests compare the
     * provided template's descriptor against this instance.
     */
    private PolicyTemplateDescriptor templateDescriptor;
    private ApiPlatformClient restClient;
    private GatewayPolicyTemplateDescriptorFactory templateDescriptorFactory;
    private PolicyTemplateProvider templateProvider;
    /**
     * Captures events logged under the PolicyTemplateProvider class name; templateUnzipError reads
     * the first captured event from it.
     */
    private TestLogger logger;

    @Before
    public void setUp() throws IllegalAccessException {

        // The factory is mocked so that no real descriptor parsing happens; the tests only count
        // how many times create is invoked, which shows whether a template was built again.
        templateDescriptorFactory = Mockito.mock(GatewayPolicyTemplateDescriptorFactory.class);
        templateDescriptor = new PolicyTemplateDescriptor("name");
        // The root folder is set to the temp folder before the stub is installed, so every
        // template the factory "creates" already points at the extraction location the assertions
        // expect.
        templateDescriptor.setRootFolder(getPolicyTemplatesTempFolder());
        restClient = Mockito.mock(ApiPlatformClient.class);
        logger = TestLoggerFactory.getTestLogger(PolicyTemplateProvider.class);
        when(templateDescriptorFactory.create(any(), any())).thenReturn(templateDescriptor);
        // A new PolicyTemplateStore per test keeps templates provided in one test from being
        // served from the store in another.
        templateProvider =
                new FileSystemPolicyTemplateProvider(restClient, templateDescriptorFactory, new PolicyTemplateStore());
    }

    /**
     * A client tries to provide a template loaded when the gateway was started. The template is provided without contacting
     * the platform.
     */
    @Test
    public void provideHeavyWeightTemplate() throws IOException {
        // The names follow the pattern <key name>-mule-policy.jar and <key name>.yaml;
        // verifyNoInteractions below proves the provider found both files locally and never called
        // the platform.
        createTemplateJarFile(String.format("%s-mule-policy.jar", POLICY_TEMPLATE_KEY.getName()));
        createTemplateYamlFile(String.format("%s.yaml", POLICY_TEMPLATE_KEY.getName()),
                VALID_YAML_RESOURCE);

        PolicyTemplate policyTemplate = templateProvider.provide(POLICY_TEMPLATE_KEY);

        Assert.assertThat(policyTemplate.getKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertThat(policyTemplate.getTemplateFile(),
                is(new File(getPolicyTemplatesTempFolder(), policyTemplate.getKey().getName() + "/template.xml")));
        Assert.assertThat(policyTemplate.getTemplateDescriptor(), is(templateDescriptor));
        // Exactly one entry in the temp folder, the extracted folder for this key.
        Assert.assertThat(getPolicyTemplatesTempFolder().listFiles(), arrayWithSize(1));
        verify(templateDescriptorFactory, times(1)).create(any(), any());
        verifyNoInteractions(restClient);
    }

    /**
     * A client tries to provide a template not loaded when the gateway was started, so its JAR and YAML are downloaded from
     * the repository.
     */
    @Test
    public void provideDownloadedTemplate() throws IOException, URISyntaxException {
        // This archive is built outside the policy templates folder, so the provider finds nothing
        // locally and has to go through the client.
        File templateFile = createAnotherTemplateFile();
        File yamlFile = new File(getClass().getResource(VALID_YAML_RESOURCE).getFile());
        String downloadJarLink = "downloadJarLink";
        String downloadYamlLink = "downloadYamlLink";
        PolicyTemplateDto templateDTO = new PolicyTemplateDto();
        templateDTO.setJarDownloadLink(downloadJarLink);
        templateDTO.setYamlDownloadLink(downloadYamlLink);
        // The metadata DTO carries two links, and each link is stubbed to return its own stream.
        // The streams are opened when the stub is set up, so each can be consumed only once.
        when(restClient.getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY)).thenReturn(templateDTO);
        when(restClient.downloadTemplateAsset(downloadJarLink)).thenReturn(openInputStream(templateFile));
        when(restClient.downloadTemplateAsset(downloadYamlLink)).thenReturn(openInputStream(yamlFile));

        PolicyTemplate policyTemplate = templateProvider.provide(POLICY_TEMPLATE_KEY);

        Assert.assertThat(policyTemplate.getKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertThat(policyTemplate.getTemplateFile(),
                is(new File(getPolicyTemplatesTempFolder(), policyTemplate.getKey().getName() + "/template.xml")));
        Assert.assertThat(policyTemplate.getTemplateDescriptor(), is(templateDescriptor));
        Assert.assertThat(getPolicyTemplatesTempFolder().listFiles(), arrayWithSize(1));
        verify(restClient).downloadTemplateAsset(downloadJarLink);
        verify(restClient).downloadTemplateAsset(downloadYamlLink);
        verify(restClient).getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY);
        verify(templateDescriptorFactory, times(1)).create(any(), any());
        // After the three verified calls, this confirms the client got no other requests: one
        // metadata lookup and one download per asset.
        verifyNoMoreInteractions(restClient);
    }

    /**
     * A client tries to provide an already provided template.
     */
    @Test
    public void provideTwiceDoesNotRecreateTemplate() throws IOException {
        createTemplateJarFile(String.format("%s-mule-policy.jar", POLICY_TEMPLATE_KEY.getName()));
        createTemplateYamlFile(String.format("%s.yaml", POLICY_TEMPLATE_KEY.getName()),
                "/specs/client-id-enforcement.yaml");
        // The first call extracts the template and stores it, and the second call must be answered
        // without building it again.
        templateProvider.provide(POLICY_TEMPLATE_KEY);

        PolicyTemplate policyTemplate = templateProvider.provide(POLICY_TEMPLATE_KEY);

        Assert.assertThat(policyTemplate.getKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertThat(policyTemplate.getTemplateFile(),
                is(new File(getPolicyTemplatesTempFolder(), policyTemplate.getKey().getName() + "/template.xml")));
        Assert.assertThat(policyTemplate.getTemplateDescriptor(), is(templateDescriptor));
        Assert.assertThat(getPolicyTemplatesTempFolder().listFiles(), arrayWithSize(1));
        // A single create across two provide calls shows that the second call reused the stored
        // template.
        verify(templateDescriptorFactory, times(1)).create(any(), any());
        verifyNoInteractions(restClient);
    }

    /**
     * A client tries to provide an template while the gateway temp folder was deleted. The template is provisioned twice, one in
     * the initial provisioning and the other after deleting the temp folder.
     */
    @Test
    public void provideRecreatesIfTempFolderDeleted() throws IOException {
        createTemplateJarFile(String.format("%s-mule-policy.jar", POLICY_TEMPLATE_KEY.getName()));
        createTemplateYamlFile(String.format("%s.yaml", POLICY_TEMPLATE_KEY.getName()),
                "/specs/client-id-enforcement.yaml");
        templateProvider.provide(POLICY_TEMPLATE_KEY);
        // Deleting the extracted folder between the two calls leaves the store holding a template
        // whose files are gone.
        FileUtils.deleteDirectory(getPolicyTemplatesTempFolder());

        PolicyTemplate policyTemplate = templateProvider.provide(POLICY_TEMPLATE_KEY);

        Assert.assertThat(policyTemplate.getKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertThat(policyTemplate.getTemplateFile(),
                is(new File(getPolicyTemplatesTempFolder(), policyTemplate.getKey().getName() + "/template.xml")));
        Assert.assertThat(policyTemplate.getTemplateDescriptor(), is(templateDescriptor));
        Assert.assertThat(getPolicyTemplatesTempFolder().listFiles(), arrayWithSize(1));
        // Two creates show that the provider checks the extracted files on disk and does not rely
        // only on its store.
        verify(templateDescriptorFactory, times(2)).create(any(), any());
        verifyNoInteractions(restClient);
    }

    /**
     * An exception is thrown while fetching data about the template provided. The temp folder was not created.
     */
    @Test
    public void templateMetadataError() throws IOException {
        // With no local files, the provider asks the client for metadata. The RuntimeException
        // thrown here has to reach the caller as a PolicyTemplateAssetException.
        when(restClient.getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY)).thenThrow(new RuntimeException());
        try {
            templateProvider.provide(POLICY_TEMPLATE_KEY);
            fail("Template download should fail");
        } catch (PolicyTemplateAssetException e) {
            // It must fail
        }
        // The failure happens before any download, so no temp folder may be left behind.
        Assert.assertThat(getPolicyTemplatesTempFolder().exists(), is(false));
        verify(restClient).getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY);
        verifyNoMoreInteractions(restClient);
    }

    /**
     * An exception is thrown while downloading a JAR from the repository. The temp folder does not exist afterwards.
     */
    @Test
    public void templateJarDownloadError() throws IOException, URISyntaxException {
        String downloadLink = "jarDownloadLink";
        PolicyTemplateDto templateDto = new PolicyTemplateDto();
        // Only the JAR link is set, because the JAR download fails before the YAML link would be
        // used.
        templateDto.setJarDownloadLink(downloadLink);
        when(restClient.getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY)).thenReturn(templateDto);
        when(restClient.downloadTemplateAsset(downloadLink)).thenThrow(new RuntimeException());
        try {
            templateProvider.provide(POLICY_TEMPLATE_KEY);
            fail("Template download should fail");
        } catch (PolicyTemplateAssetException e) {
            // It must fail
        }
        // A failed JAR download must not leave a partly created temp folder.
        Assert.assertThat(getPolicyTemplatesTempFolder().exists(), is(false));
        verify(restClient).getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY);
        verify(restClient).downloadTemplateAsset(downloadLink);
        verifyNoMoreInteractions(restClient);
    }

    /**
     * An exception is thrown while downloading a YAML from the platform. An empty policy specification is used.
     */
    @Test
    public void templateYamlDownloadError() throws IOException, URISyntaxException {
        String downloadYamlLink = "yamlDownloadLink";
        String downloadJarLink = "jarDownloadLink";
        PolicyTemplateDto templateDto = new PolicyTemplateDto();
        templateDto.setYamlDownloadLink(downloadYamlLink);
        templateDto.setJarDownloadLink(downloadJarLink);
        when(restClient.getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY)).thenReturn(templateDto);
        // The JAR download succeeds with a valid archive, and only the YAML download below fails.
        when(restClient.downloadTemplateAsset(downloadJarLink)).thenReturn(new FileInputStream(createAnotherTemplateFile()));
        when(restClient.downloadTemplateAsset(downloadYamlLink)).thenThrow(new RuntimeException());

        PolicyTemplate template = templateProvider.provide(POLICY_TEMPLATE_KEY);

        // A failed YAML download does not fail provide; the template comes back with an empty
        // specification.
        Assert.assertThat(template.getPolicySpecification(), is(instanceOf(EmptyPolicySpecification.class)));
        // The temp folder exists because the JAR was still extracted even though the YAML was
        // missing.
        Assert.assertThat(getPolicyTemplatesTempFolder().exists(), is(true));
        verify(restClient).getPolicyTemplateMetadata(POLICY_TEMPLATE_KEY);
        verify(restClient).downloadTemplateAsset(downloadJarLink);
        verify(restClient).downloadTemplateAsset(downloadYamlLink);
        verifyNoMoreInteractions(restClient);
    }

    /**
     * The YAML can't be parsed, but the Gateway doesn't fail, an empty policy specification is used instead.
     */
    @Test
    public void invalidYamlParsing() throws IOException {
        createTemplateJarFile(String.format("%s-mule-policy.jar", POLICY_TEMPLATE_KEY.getName()));
        createTemplateYamlFile(String.format("%s.yaml", POLICY_TEMPLATE_KEY.getName()),
                INVALID_YAML_RESOURCE);

        PolicyTemplate policyTemplate = templateProvider.provide(POLICY_TEMPLATE_KEY);

        Assert.assertThat(policyTemplate.getKey(), is(POLICY_TEMPLATE_KEY));
        Assert.assertThat(policyTemplate.getTemplateFile(),
                is(new File(getPolicyTemplatesTempFolder(), policyTemplate.getKey().getName() + "/template.xml")));
        Assert.assertThat(policyTemplate.getTemplateDescriptor(), is(templateDescriptor));
        Assert.assertThat(getPolicyTemplatesTempFolder().listFiles(), arrayWithSize(1));
        // A YAML that cannot be parsed gives the same empty specification as a failed download,
        // and the template is still extracted and described.
        Assert.assertThat(policyTemplate.getPolicySpecification(), is(instanceOf(EmptyPolicySpecification.class)));
        verify(templateDescriptorFactory, times(1)).create(any(), any());
        verifyNoInteractions(restClient);
    }

    /**
     * An invalid JAR is used to crate a template and the process fails (because the JAR is wrong). The JAR is removed from the
     * file system.
     */
    @Test
    public void templateUnzipError() throws IOException {
        // The damaged archive sits under the local JAR name, so the provider tries to extract it
        // without contacting the client.
        final File templateJar =
                createInvalidTemplateFile(String.format("%s-mule-policy.jar", POLICY_TEMPLATE_KEY.getName()));
        createTemplateYamlFile(String.format("%s.yaml", POLICY_TEMPLATE_KEY.getName()), VALID_YAML_RESOURCE);

        // Precondition: the JAR is on disk before provide, so its absence in the catch block is
        // caused by the provider.
        Assert.assertThat(templateJar.exists(), is(true));
        try {
            templateProvider.provide(POLICY_TEMPLATE_KEY);
            fail("Template unzipping should fail");
        } catch (PolicyTemplateAssetException exception) {
            // After the extraction failure the provider removes the bad JAR from the templates
            // folder.
            Assert.assertThat(templateJar.exists(), is(false));
            // The deletion message must be the first event captured, with the JAR file name as its
            // only argument, so nothing may be logged to this logger before it.
            Assert.assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG,
                    "Policy template JAR {} was deleted successfully",
                    new Object[] {templateJar.getName()})));
        }
    }

    /**
     * Builds a valid template JAR in the policy templates folder: a zip holding one empty entry
     * named template.xml. The entry source is an empty file at the mule home root, and
     * createNewFile leaves an existing file as it is, so repeated calls are harmless.
     */
    private void createTemplateJarFile(String templateFileName) throws IOException {
        File zipFile = new File(getPolicyTemplatesFolder(), templateFileName);
        File zipFileContent = new File(muleHome.getRoot(), "template.xml");
        zipFileContent.createNewFile();
        compress(zipFile.toPath(),
                new ZipResource(zipFileContent.getAbsolutePath(), zipFileContent.getName()));
    }

    /**
     * Creates the YAML file in the templates folder and fills it with the given classpath
     * resource. The copy overwrites the empty file that createNewFile made.
     */
    private File createTemplateYamlFile(String templateYamlFileName, String resource) throws IOException {
        File yamlFile = new File(getPolicyTemplatesFolder(), templateYamlFileName);
        yamlFile.createNewFile();
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream(resource), yamlFile);
        return yamlFile;
    }

    /**
     * Builds a valid zip with one empty entry named zipContent in a uniquely named file under mule
     * home. It is served as a download stream rather than found in the templates folder.
     */
    private File createAnotherTemplateFile() throws IOException {
        File zipFile = muleHome.newFile();
        File zipFileContent = new File(muleHome.getRoot(), "zipContent");
        zipFileContent.createNewFile();
        compress(zipFile.toPath(),
                new ZipResource(zipFileContent.getAbsolutePath(), zipFileContent.getName()));
        return zipFile;
    }

    /**
     * Builds the same archive as createTemplateJarFile and then damages it in place, so extraction
     * fails while the file keeps the expected JAR name.
     */
    private File createInvalidTemplateFile(String templateFileName) throws IOException {
        File zipFile = new File(getPolicyTemplatesFolder(), templateFileName);
        File zipFileContent = new File(muleHome.getRoot(), "template.xml");
        zipFileContent.createNewFile();
        compress(zipFile.toPath(),
                new ZipResource(zipFileContent.getAbsolutePath(), zipFileContent.getName()));
        // Opening in "rw" mode does not truncate, so the writes below overwrite bytes at two fixed
        // offsets and the archive is otherwise unchanged.
        final RandomAccessFile raf = new RandomAccessFile(zipFile, "rw");
        raf.seek(20);
        raf.writeBytes("i_am_currupting_a_jar_file");
        raf.seek(189);
        raf.writeBytes("i_am_so_evil_hahahaha");
        // The handle is closed before provide runs, so the provider can read and then delete the
        // file.
        raf.close();
        return zipFile;
    }
}
