/*
 * Checks which class an application loads when the same class exists in several places: the app's
 * own classes, its libraries, plugins and shared libraries. One runtime is started for the whole
 * class with the HTTP port and the Maven repository location, and the test artifacts are installed
 * before any app is deployed. Before each test a fresh generator builds an app from the
 * classloading template. Each test adds classes or dependencies, deploys the zip, and polls the
 * endpoint until the body shows which class answered. After each test the generated app is
 * undeployed if it is still deployed.
 */
package com.garletia.mule.distributions.server;

import static com.garletia.mule.distributions.server.util.HttpUtils.Get;
import static com.garletia.mule.distributions.utils.ApplicationUtils.getSourceFile;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.LONGEST_TIMEOUT_TEST_SECS;
import static org.apache.commons.lang3.ArrayUtils.addAll;
import static org.hamcrest.CoreMatchers.both;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.core.api.util.UUID.getUUID;
import static org.mule.tck.probe.PollingProber.probe;
import static org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher.body;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;
import static org.mule.test.infrastructure.maven.MavenTestUtils.getMavenLocalRepository;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.garletia.mule.distributions.utils.DeployableArtifactGenerator;

import io.qameta.allure.Feature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.util.CompilerUtils.SingleClassCompiler;

@Feature("Integration Tests")
public class ClassloadingTestCase extends AbstractEeAppControl
{

    private static final String APP_CLASS_RESPONSE = "This is an app class";
    private static final String APP_LIBRARY_RESPONSE = "This is an embedded library class";
    /**
     * The class is compiled once when the test class loads and is shared by every test that adds
     * it. When it is present in an app, the tests expect APP_CLASS_RESPONSE.
     */
    private static final File OVERRIDER_CLASS = new SingleClassCompiler().compile(getSourceFile("OverrideMe.java"));
    private static final BundleDescriptor overriderLibraryDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId("overrider-library")
            .setVersion("1.0.0")
            .build();
    private static final BundleDescriptor overriderPluginDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId("overrider-plugin")
            .setVersion("1.0.0")
            .setClassifier("mule-plugin")
            .build();
    private static final BundleDescriptor jreExtensionLibraryDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId("jre-extension-library")
            .setVersion("1.0.0")
            .build();
    private static final BundleDescriptor xercesDescriptor = new BundleDescriptor.Builder()
            .setGroupId("xerces")
            .setArtifactId("xercesImpl")
            .setVersion("2.11.0")
            .build();
    private static final String baseUrl = "http://localhost:";
    private static final String httpPort = new DynamicPort("httpPort").getValue();
    private static final String url = baseUrl.concat(httpPort);
    /**
     * These arguments go to the runtime so that the apps' HTTP listener binds to the port the
     * tests call.
     */
    private static final String arguments = "-M-DhttpPort=" + httpPort;
    private DeployableArtifactGenerator applicationGenerator;

    @ClassRule
    public static SystemProperty jvmVersionExtensionEnforcementLoose = new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE");

    @BeforeClass
    public static void startMule()
    {
        // Start from a clean runtime, then install the artifacts the apps depend on into the local repository.
        getMule().undeployAll();
        // The repository location argument is prepended to the default arguments, so the runtime
        // resolves app dependencies from the same local repository that installMavenArtifact
        // writes to.
        getMule().start(addAll(new String[] {"-M-DmuleRuntimeConfig.maven.repositoryLocation=" + getMavenLocalRepository()}, getArgumentsIncludingDefaults(arguments)));
        assertMuleStarts();
        // These artifacts are installed before any test runs, because the generated apps declare
        // them as dependencies and deployment would fail to resolve them otherwise.
        installMavenArtifact("overrider-library", overriderLibraryDescriptor);
        installMavenArtifact("overrider-plugin", overriderPluginDescriptor);
        installMavenArtifact("jre-extension-library", jreExtensionLibraryDescriptor);
    }

    @Before
    public void createApp() throws IOException
    {
        // A UUID-named folder gives each test its own generated zip, so artifacts from an earlier
        // test cannot leak into this one.
        applicationGenerator = new DeployableArtifactGenerator(Paths.get("apps", "classloading").toString(), temporaryFolder.newFolder(getUUID()));
    }

    @After
    public void undeploy()
    {
        // The isDeployed check skips undeploy when a test failed before deploying, so the cleanup
        // does not fail on an app that is not there.
        final String applicationName = applicationGenerator.getArtifactName();
        if (getMule().isDeployed(applicationName))
        {
            getMule().undeploy(applicationName);
            assertAppNotDeployed(applicationName);
        }
    }

    @Test
    public void testEmbeddedClassIsVisibleFromApp() throws IOException
    {
        applicationGenerator.addClass(OVERRIDER_CLASS);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        // The probe retries every 100 ms until the deployment timeout, because deployment
        // completing does not mean the listener already answers.
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url);
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(APP_CLASS_RESPONSE))));
            return true;
        });
    }

    @Test
    public void testEmbeddedClassPrecedenceOverLibraryClass() throws IOException
    {
        // The class exists both in the app and in the library dependency; the app class response
        // is expected, so the app's own class must win.
        applicationGenerator.addClass(OVERRIDER_CLASS).dependingOn(overriderLibraryDescriptor);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url);
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(APP_CLASS_RESPONSE))));
            return true;
        });
    }

    @Test
    public void testEmbeddedLibraryClassIsVisibleFromApp() throws IOException
    {
        applicationGenerator.dependingOn(overriderLibraryDescriptor);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url);
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(APP_LIBRARY_RESPONSE))));
            return true;
        });
    }

    @Test
    public void testEmbeddedSharedLibraryClassPrecedenceOverEmbeddedPluginLibraryClass() throws IOException
    {
        // The plugin and the shared library carry the same class, and the library response is
        // expected, so the shared library's copy must be the one loaded.
        applicationGenerator.dependingOn(overriderPluginDescriptor).dependingOnSharedLibrary(overriderLibraryDescriptor);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url);
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(APP_LIBRARY_RESPONSE))));
            return true;
        });
    }

    @Test
    public void testEmbeddedPluginLibraryClassIsVisibleFromApp() throws IOException
    {
        applicationGenerator.dependingOn(overriderLibraryDescriptor);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url);
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(APP_LIBRARY_RESPONSE))));
            return true;
        });
    }

    @Test
    public void canDependOnXerces() throws IOException
    {
        // The xerces 2.11.0 dependency must not break deployment or displace the app's own class.
        applicationGenerator.addClass(OVERRIDER_CLASS).dependingOn(xercesDescriptor);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url);
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(APP_CLASS_RESPONSE))));
            return true;
        });
    }

    @Test
    public void canExtendJavaPackages() throws IOException
    {
        // The library carries classes in JRE-provided package namespaces, and the app must deploy
        // and answer using them.
        applicationGenerator.dependingOn(jreExtensionLibraryDescriptor);
        getMule().deploy(applicationGenerator.generateZipFile().getAbsolutePath());
        assertAppIsDeployed(applicationGenerator.getArtifactName());
        probe(getDeploymentTimeout(), 100, () -> {
            final HttpResponse response = executeRequest(url + "/");
            // The expected body must match the exact string the app returns, character for
            // character.
            assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is("javaxorg.ietg.jgssorg.omgorg.w3c.domorg.xml.sax"))));
            return true;
        });
    }

    @Test
    public void sharedLibrariesTransitiveDependencies() {
        String expectedGreeting = "Hi, I'm BeanModule1";

        // Both modules are installed before the app so that its transitive dependencies can be
        // resolved from the local repository at deploy time.
        installMavenArtifact("dependency-test-module1", new BundleDescriptor.Builder()
                .setGroupId("org.wf.spring")
                .setArtifactId("module1")
                .setVersion("1.1.1")
                .build());

        installMavenArtifact("dependency-test-module2", new BundleDescriptor.Builder()
                .setGroupId("org.wf.spring")
                .setArtifactId("module2")
                .setVersion("1.1.1")
                .build());

        final File sharedLibrariesTransitiveApp = installMavenArtifact("shared-libraries-transitive", new BundleDescriptor.Builder()
                .setGroupId("test")
                .setArtifactId("shared-libraries-transitive")
                .setVersion("1.0.0")
                .setClassifier("mule-application")
                .build());
        // The runtime knows the deployed app by its file name without the ".jar" suffix, and that
        // name is used for both the deploy check and undeploy.
        String applicationName = sharedLibrariesTransitiveApp.getName().replace(".jar", "");

        getMule().deploy(sharedLibrariesTransitiveApp.getAbsolutePath());
        assertAppIsDeployed(applicationName);

        // This app is not built by applicationGenerator, so @After will not remove it. The finally
        // block undeploys it even when the probe fails, leaving the shared runtime and port free
        // for later tests.
        try {
            probe(getDeploymentTimeout(), 100, () -> {
                final HttpResponse response = executeRequest(url + "/");
                assertThat(response, both(hasStatusCode(HttpStatus.SC_OK)).and(body(is(expectedGreeting))));
                return true;
            });
        } finally {
            getMule().undeploy(applicationName);
            assertAppNotDeployed(applicationName);
        }
    }

    /**
     * The full response is returned so the callers can assert on both the status and the body.
     */
    private HttpResponse executeRequest(String url) throws IOException
    {
        return Get(url).execute().returnResponse();
    }

    /**
     * These tests deploy and undeploy apps on a shared runtime, so they get the longest per-test
     * timeout.
     */
    public int getTestTimeoutSecs()
    {
        return LONGEST_TIMEOUT_TEST_SECS;
    }
}
