/*
 * Tests the singleton license validator's service registry check under a temporary mule.home. It
 * should pass when the mule.srstatus system property is set or when a connection file path exists
 * under mule.home, and fail otherwise. A setup step resets the shared singleton and its inputs
 * before each test.
 */
package com.garletia.mule.config.license;

import com.garletia.licm.LicenseManager;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.util.FileUtils;

@RunWith(MockitoJUnitRunner.class)
public class MuleLicenseValidatorTestCase extends AbstractMuleTestCase {


    /**
     * Class rules run before any instance is built, so this folder exists when the field
     * initializer below reads its root.
     */
    @ClassRule
    public static TemporaryFolder muleHomeDirectoryFolder = new TemporaryFolder();

    /**
     * Points mule.home at the temporary folder for each test, so the validator and the tests
     * resolve the connection file path inside it.
     */
    @Rule
    public SystemProperty muleHomeDirectory = new SystemProperty("mule.home", muleHomeDirectoryFolder.getRoot().getAbsolutePath());

    /**
     * Deep stubs return mocks for chained calls such as getRegistry().get(...), so they can be
     * stubbed in one statement.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private MuleContext mockMuleContext;

    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    private LicenseManager licenseManager;

    private MuleLicenseValidator muleLicenseManager;


    /**
     * The validator is a shared singleton, so its state, the system property and any connection
     * file left by an earlier test must be removed first.
     */
    @Before
    public void cleanUpConnectionFileAndFlag() {
        MuleLicenseValidator.getInstance().clear();
        System.clearProperty("mule.srstatus");
        File connectionFile = new File(System.getProperty("mule.home") + File.separator + MuleLicenseValidator.CONNECTION_FILE_LOCATION);
        if (connectionFile.exists()) {
            FileUtils.deleteFile(connectionFile);
        }
    }

    @Test(expected = LicenseNotValidException.class)
    public void validateServiceRegistryFeatureWithoutConnectionEstablished() throws InitialisationException {
        Mockito.when(this.mockMuleContext.getRegistry().get("mule.srstatus")).thenReturn(null);
        MuleLicenseValidator.getInstance().validateServiceRegistryLicense();

    }

    @Test
    public void validateServiceRegistryFeatureWithConnectionEstablished() throws InitialisationException {
        // With the property set, the check passes even though setup deleted any connection file.
        System.setProperty("mule.srstatus", "enabled");
        MuleLicenseValidator.getInstance().validateServiceRegistryLicense();
    }


    @Test
    public void validateServiceRegistryFeatureWithoutConnectionEstablishedButPreviouslyConnected() throws InitialisationException, IOException {

        File cefFile = new File(System.getProperty("mule.home") + File.separator + MuleLicenseValidator.CONNECTION_FILE_LOCATION);
        cefFile.mkdirs();
        cefFile.createNewFile();

        MuleLicenseValidator.getInstance().validateServiceRegistryLicense();
    }
}
