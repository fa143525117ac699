/*
 * Tests PolicyTemplateStore, which saves a policy template's jar and YAML and lists the templates
 * found on disk. The store methods take a template key and an input stream, and each test checks
 * the file name and content written to the template folders obtained from PolicyFolders. Asset
 * tests write files straight to the paths a PolicyTemplateAssets reports, then check which
 * template names getAllTemplateAssets returns for each mix of jar file and extracted-jar folder.
 * The temporary mule.home rule keeps each test's folders apart, so listings start empty.
 */
package com.garletia.mule.runtime.gw.policies.store;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.arrayWithSize;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateAssets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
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

public class PolicyTemplateStoreTestCase extends AbstractMuleTestCase
{

    /**
     * A fresh folder per test is what makes the exact array sizes below hold: nothing from another
     * test is left in the template folders.
     */
    @Rule
    public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

    private PolicyTemplateStore policyTemplateStore;

    @Before
    public void setup()
    {
        policyTemplateStore = new PolicyTemplateStore();
    }

    @Test
    public void storeJar() throws IOException
    {
        // The stream content is written unchanged; the file name is the key's name plus
        // "-mule-policy.jar", so two keys with the same name would share one file.
        policyTemplateStore.storeJar(POLICY_TEMPLATE_KEY, IOUtils.toInputStream("some-jar", Charset.defaultCharset()));

        File[] files = PolicyFolders.getPolicyTemplatesFolder().listFiles();
        assertThat(files, arrayWithSize(1));
        assertThat(files[0].getName(), is(POLICY_TEMPLATE_KEY.getName() + "-mule-policy.jar"));
        assertThat(FileUtils.readFileToString(files[0], Charset.defaultCharset()), is("some-jar"));
    }

    @Test
    public void storeYaml() throws IOException
    {
        policyTemplateStore.storeYaml(POLICY_TEMPLATE_KEY, IOUtils.toInputStream("some-yaml", Charset.defaultCharset()));

        File[] files = PolicyFolders.getPolicyTemplatesFolder().listFiles();
        assertThat(files, arrayWithSize(1));
        // YAML files use the key's name plus ".yaml", in the same folder as the jars.
        assertThat(files[0].getName(), is(POLICY_TEMPLATE_KEY.getName() + ".yaml"));
        assertThat(FileUtils.readFileToString(files[0], Charset.defaultCharset()), is("some-yaml"));
    }

    @Test
    public void storeInternalJar() throws IOException
    {
        // Uses the same jar name as storeJar, but the file goes to the templates temp folder; the
        // main templates folder is not checked here.
        policyTemplateStore.storeInternalJar(POLICY_TEMPLATE_KEY, IOUtils.toInputStream("some-internal-jar", Charset.defaultCharset()));

        File[] files = PolicyFolders.getPolicyTemplatesTempFolder().listFiles();
        assertThat(files, arrayWithSize(1));
        assertThat(files[0].getName(), is(POLICY_TEMPLATE_KEY.getName() + "-mule-policy.jar"));
        assertThat(FileUtils.readFileToString(files[0], Charset.defaultCharset()), is("some-internal-jar"));
    }

    @Test
    public void allAssets() throws IOException
    {
        // getTemplateAssets only reports paths; the test creates the files itself by writing to
        // them.
        PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
        FileUtils.writeStringToFile(templateAssets.getTemplateJarFile(), "some-jar", Charset.defaultCharset());
        FileUtils.writeStringToFile(templateAssets.getTemplateYamlFile(), "some-yaml", Charset.defaultCharset());
        FileUtils.writeStringToFile(fileWithinExtractedJarFolder(templateAssets), "some-content", Charset.defaultCharset());

        PolicyTemplateAssets templateAssets2 = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY_2);
        FileUtils.writeStringToFile(templateAssets2.getTemplateJarFile(), "some-jar", Charset.defaultCharset());
        FileUtils.writeStringToFile(templateAssets2.getTemplateYamlFile(), "some-yaml", Charset.defaultCharset());
        FileUtils.writeStringToFile(fileWithinExtractedJarFolder(templateAssets2), "some-content", Charset.defaultCharset());

        // Two keys, each with jar, YAML and extracted content, must give one asset per key, in no
        // set order.
        List<PolicyTemplateAssets> allAssets = policyTemplateStore.getAllTemplateAssets();

        assertThat(allAssets, hasSize(2));
        assertThat(allAssets.stream().map(PolicyTemplateAssets::getTemplateName).collect(Collectors.toList()),
                   containsInAnyOrder(POLICY_TEMPLATE_KEY.getName(), POLICY_TEMPLATE_KEY_2.getName()));
    }

    @Test
    public void allAssetsReturnsAssetsWithOnlyJars() throws IOException
    {
        PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
        // Only the jar exists for this key, no YAML or extracted folder, and it must still be
        // listed.
        FileUtils.writeStringToFile(templateAssets.getTemplateJarFile(), "some-jar", Charset.defaultCharset());

        List<PolicyTemplateAssets> allAssets = policyTemplateStore.getAllTemplateAssets();

        assertThat(allAssets, hasSize(1));
        assertThat(allAssets.get(0).getTemplateName(), is(POLICY_TEMPLATE_KEY.getName()));
    }

    @Test
    public void allAssetsReturnsAssetsWithJustExplodedJars() throws IOException
    {
        PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
        // Only the extracted-jar folder holds content, with no jar file, and the template must
        // still be listed.
        FileUtils.writeStringToFile(fileWithinExtractedJarFolder(templateAssets), "some-content", Charset.defaultCharset());

        List<PolicyTemplateAssets> allAssets = policyTemplateStore.getAllTemplateAssets();

        assertThat(allAssets, hasSize(1));
        assertThat(allAssets.get(0).getTemplateName(), is(POLICY_TEMPLATE_KEY.getName()));
    }

    /**
     * Mixes the two partial cases: one key has only an extracted folder, the other only a jar, and
     * both must appear.
     */
    @Test
    public void allAssetsReturnsAssetsWithBothOnlyExplodedJarsAndOnlyJars() throws IOException
    {
        PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
        FileUtils.writeStringToFile(fileWithinExtractedJarFolder(templateAssets), "some-content", Charset.defaultCharset());

        PolicyTemplateAssets templateAssets2 = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY_2);
        FileUtils.writeStringToFile(templateAssets2.getTemplateJarFile(), "some-jar", Charset.defaultCharset());

        List<PolicyTemplateAssets> allAssets = policyTemplateStore.getAllTemplateAssets();

        assertThat(allAssets, hasSize(2));
        assertThat(allAssets.stream().map(PolicyTemplateAssets::getTemplateName).collect(Collectors.toList()), containsInAnyOrder(POLICY_TEMPLATE_KEY.getName(), POLICY_TEMPLATE_KEY_2.getName()));
    }

    @Test
    public void whenTempDirectoryDoesNotExistGettingAllAssetsDoesNotFails()
    {
        // Nothing has been stored, so the folders the lookup needs may be missing; the call must
        // return an empty list rather than throw.
        List<PolicyTemplateAssets> allAssets = policyTemplateStore.getAllTemplateAssets();

        assertThat(allAssets, empty());
    }

    private File fileWithinExtractedJarFolder(PolicyTemplateAssets templateAssets)
    {
        // mkdirs returns true only when it creates the folder, so this also proves
        // getTemplateAssets did not create the extracted-jar folder beforehand.
        assertThat(templateAssets.getTemplateExtractedJarFolder().mkdirs(), is(true));

        // Puts a file inside the folder so it is not empty, which is what the tests use to mark an
        // extracted jar as present.
        return new File(templateAssets.getTemplateExtractedJarFolder(), "some-file");
    }

}
