/*
 * Deploys one domain and two applications into a standalone server, then checks that each
 * application's authorize endpoint answers over HTTP on a shared dynamic port. The static fields
 * run in declaration order at class load: the port is allocated first, both artifacts are built
 * and installed from their descriptors, and the URLs and the deployment rule are then derived from
 * them. The class rule chain wraps the deployment, and the single test calls
 * checkServerIsListening once per endpoint.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Feature;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.JvmVersion;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature( "Integration Tests" )
public class OAuth2ProviderDomainHttpConfigTestCase extends AbstractMuleTestCase
{

    /**
     * Declared before the other static fields so its value is ready for BASE_URL and for the
     * server property.
     */
    @ClassRule
    public static final DynamicPort HTTP_PORT = new DynamicPort("port");

    private static final String DOMAIN_NAME = "http-config-domain";
    private static final BundleDescriptor domainDescriptor = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(DOMAIN_NAME)
            .setVersion("1.0.0")
            .setClassifier("mule-domain")
            .build();
    /**
     * Installed at class load, before any rule runs, so the deployment below can point at the
     * produced file.
     */
    private static final File domainArtifact = MavenTestUtils.installMavenArtifact(DOMAIN_NAME, domainDescriptor);

    private static final String APP_NAME1 = "oauth2-provider-domain-config1";
    private static final BundleDescriptor applicationDescriptor1 = new BundleDescriptor.Builder()
            .setGroupId("test")
            .setArtifactId(APP_NAME1)
            .setVersion("1.0.0")
            .setClassifier("mule-application")
            .build();
    private static final File applicationArtifact1 = MavenTestUtils.installMavenArtifact(APP_NAME1, applicationDescriptor1);

    private static final String APP_NAME2 = "oauth2-provider-domain-config2";
    private static final BundleDescriptor applicationDescriptor2 = new BundleDescriptor.Builder()
            .setGroupId( "test" )
            .setArtifactId( APP_NAME2 )
            .setVersion( "1.0.0" )
            .setClassifier( "mule-application" )
            .build();
    private static final File applicationArtifact2 = MavenTestUtils.installMavenArtifact( APP_NAME2, applicationDescriptor2 );

    private static final String BASE_URL = "http://localhost:" + HTTP_PORT.getValue();
    private static final String URL_HTTP_TEST1 = BASE_URL + "/authorize1";
    private static final String URL_HTTP_TEST2 = BASE_URL + "/authorize2";


    /**
     * Not a class rule itself; it runs only as the innermost link of chain, after the outer rules
     * are in place.
     */
    public static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
            .withDomains( domainArtifact.getAbsolutePath() )
            .withApplications(applicationArtifact1.getAbsolutePath(), applicationArtifact2.getAbsolutePath())
            .withProperty( "-M-DhttpPort", HTTP_PORT.getValue() ).deploy();

    /**
     * JvmVersion is the outermost rule, and the system property is set before the deployment rule
     * starts the server.
     */
    @ClassRule
    public static TestRule chain = RuleChain.outerRule( JvmVersion.atMost( 17 ) )
            .around( new SystemProperty( "mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE" ) )
            .around( standalone );

    @Test
    public void httpRequesterLogsInTheAppLog() throws IOException
    {

        checkServerIsListening(URL_HTTP_TEST1);
        checkServerIsListening(URL_HTTP_TEST2);
    }

    private void checkServerIsListening(String path) throws IOException{
        // A plain GET with no query string is sent, so the endpoint is expected to answer with a
        // rejection rather than a success.
        HttpResponse httpResponse = HttpUtils.Get(path).execute().returnResponse();
        // A 400 whose body carries error=unsupported_response_type shows the request reached a
        // handler at this path; with no listener the call would fail to connect or return another
        // status.
        MatcherAssert.assertThat(httpResponse.getStatusLine().getStatusCode(), Matchers.is(400));
        MatcherAssert.assertThat(IOUtils.toString(httpResponse.getEntity().getContent()), Matchers.containsString("error=unsupported_response_type"));
    }

    @Override
    public int getTestTimeoutSecs()
    {
        return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
    }
}
