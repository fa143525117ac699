/*
 * Tests how a standalone server treats plugin licensing: an app with no plugin license, apps with
 * a license, and an app whose plugin needs an entitlement the runtime license lacks. setup runs
 * once: it removes any existing license files, installs a copy of a bundled license and starts the
 * server with an extra JVM flag. Every test then installs its application artifact, deploys it
 * into that running server and asserts the outcome. The two rejection cases first poll the server
 * log for the expected error and only then assert that the app is not deployed.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.license.MuleFilesystem;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.maven.MavenTestUtils;

public class PluginLicenseTestCase extends AbstractEeAppControl
{
    /**
     * Milliseconds; with POLLING_INTERVAL of 1000 the log is re-read about 30 times before a probe
     * gives up.
     */
    private static final int POLLING_TIMEOUT = 30000;
    private static final int POLLING_INTERVAL = 1000;

    private static final String NO_PLUGIN_LICENSE_APP = "no-plugin-license";
    private static final String PLUGIN_WITH_LICENSE_APP = "plugin-with-license";
    private static final String PREMIUM_PLUGIN_APP = "plugin-with-premium-connector";
    private static final String TEST_SAP_PLUGIN_APP = "plugin-with-test-sap-connector";

    private static final BundleDescriptor noPluginLicenseAppDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(NO_PLUGIN_LICENSE_APP)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();

    private static final BundleDescriptor pluginWithLicenseAppDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(PLUGIN_WITH_LICENSE_APP)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();

    private static final BundleDescriptor premiumPluginAppDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(PREMIUM_PLUGIN_APP)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();

    private static final BundleDescriptor testSapPluginAppDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(TEST_SAP_PLUGIN_APP)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();

    private static MuleFilesystem muleFileSystem;
    /**
     * Resolved through the class loader at class load; FileUtils.toFile returns null for a
     * non-file URL, so the license resource must sit on the filesystem.
     */
    private static String licenseToInstall = FileUtils.toFile( PluginLicenseTestCase.class.getClassLoader().getResource(
            Paths.get("resources", "license", "mule-license-with-sap-entitlement.bin").toString())).getAbsolutePath();

    private static String[] defaultArgumentsPlusIbmJdkFlags;

    static {
        // Appends the IBM JDK crypto flag to the inherited default start arguments; only setup
        // uses the result, when starting the server.
        defaultArgumentsPlusIbmJdkFlags = (String[]) ArrayUtils.addAll(
                getArgumentsIncludingDefaults(),
                new String[]{"-M-Dcom.ibm.crypto.provider.DoRSATypeChecking=false"});
    }

    @ClassRule
    public static final DynamicPort port = new DynamicPort("http.port");

    @ClassRule
    public static SystemProperty jvmVersionExtensionEnforcementLoose = new SystemProperty( "mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE" );

    @BeforeClass
    public static void setup() throws IOException
    {
        // Must come first: deleteLicense reads the license paths from this field.
        muleFileSystem = new MuleFilesystem(installation.getMuleHome());

        // Clears any earlier license so the server runs only under the one installed next.
        deleteLicense();

        File licenseFileCopy = Files.createTempFile("test", ".lic").toFile();
        // preserveFileDate is false, so the copy gets the current modification time.
        FileUtils.copyFile(new File(licenseToInstall), licenseFileCopy, false);

        getMule().installLicense(licenseFileCopy.getAbsolutePath());

        // The server is started once here and shared by all tests, so every deployment runs under
        // the same license.
        getMule().start(defaultArgumentsPlusIbmJdkFlags);
    }

    @Test
    public void applicationWithNoLicense()
    {
        File noPluginLicenseAppArtifact = MavenTestUtils.installMavenArtifact(NO_PLUGIN_LICENSE_APP, noPluginLicenseAppDescriptor);

        getMule().deploy(noPluginLicenseAppArtifact.getAbsolutePath());

        // Each attempt re-reads the whole log; a failing assertion fails the attempt and the
        // prober retries until the timeout.
        new PollingProber(POLLING_TIMEOUT, POLLING_INTERVAL).check(new JUnitLambdaProbe(() -> {
            String muleLog = Files.readString(getMule().getLog().toPath());

            MatcherAssert.assertThat(muleLog, Matchers.containsString("License with name [certifiedExtension.lic] not found as resource. "
                    + "License was not provided or its name is not the expected"));

            return true;
        }));

        // Checked only after the log shows the rejection, so absence is not asserted before the
        // deployment was even attempted.
        assertAppNotDeployed(noPluginLicenseAppDescriptor.getArtifactFileName());
    }

    @Test
    public void applicationWithLicense()
    {
        File pluginWithLicenseAppArtifact = MavenTestUtils.installMavenArtifact(PLUGIN_WITH_LICENSE_APP, pluginWithLicenseAppDescriptor);

        getMule().deploy(pluginWithLicenseAppArtifact.getAbsolutePath());

        assertAppIsDeployed(pluginWithLicenseAppDescriptor.getArtifactFileName());
    }

    @Test
    public void applicationTestSapConnectorWithLicense()
    {
        File pluginWithLicenseAppArtifact = MavenTestUtils.installMavenArtifact(TEST_SAP_PLUGIN_APP, testSapPluginAppDescriptor);

        getMule().deploy(pluginWithLicenseAppArtifact.getAbsolutePath());

        assertAppIsDeployed(testSapPluginAppDescriptor.getArtifactFileName());
    }

    @Test
    public void applicationPremiumConnectorWithoutLicense()
    {
        File pluginWithLicenseAppArtifact = MavenTestUtils.installMavenArtifact(PREMIUM_PLUGIN_APP, premiumPluginAppDescriptor);

        getMule().deploy(pluginWithLicenseAppArtifact.getAbsolutePath());

        new PollingProber(POLLING_TIMEOUT, POLLING_INTERVAL).check(new JUnitLambdaProbe(() -> {
            String muleLog = Files.readString(getMule().getLog().toPath());

            // The installed license is expected to lack this connector's entitlement, so
            // deployment must fail with this message.
            MatcherAssert.assertThat(muleLog, Matchers.containsString(
                    "Runtime license does not contain entitlement [premium-connector] required by plugin [mulesoftPremiumExtension]"));

            return true;
        }));

        assertAppNotDeployed(premiumPluginAppDescriptor.getArtifactFileName());
    }

    private static void deleteLicense()
    {
        // deleteQuietly ignores missing files, so a fresh installation with no license passes
        // through.
        FileUtils.deleteQuietly(muleFileSystem.getLicense());
        FileUtils.deleteQuietly(muleFileSystem.getLicPlaceholder());
    }

    @Override
    public int getTestTimeoutSecs()
    {
        return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
    }
}
