/*
 * Deploys one application into a standalone server and checks over HTTP how it resolves global,
 * configuration, system and environment properties, plus a missing one. Each test calls
 * getExpecting with a path and the exact body it expects, and getExpecting polls that URL until it
 * gets status 200 with that body. The server receives the port and a quoted system property at
 * startup, and the Before and After hooks attach properties and logs around every test.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Feature;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpResponse;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.JvmVersion;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature( "Integration Tests" )
@Stories( { @Story( "Expression Language" ), @Story( "Configuration properties" ) } )
public class PropertiesTestCase extends AbstractMuleTestCase
{
    private static final String APP_NAME = "properties";

    private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder().setGroupId( "test" )
            .setArtifactId( APP_NAME )
            .setVersion( "1.0.0" )
            .setClassifier( "mule-application" )
            .build();

    private static final File applicationArtifact = MavenTestUtils.installMavenArtifact( APP_NAME, applicationDescriptor );

    // The DynamicPort is used only for its value here and is not registered as a rule.
    private static final String HTTP_PORT = new DynamicPort( "http.port" ).getValue();
    private static final String BASE_URL = "http://localhost:" + HTTP_PORT + "/";
    private static final int DEPLOY_TIMEOUT = 180;
    private static final long POLLING_INTERVAL = 100;
    private static final long POLLING_TIMEOUT = 60000;

    public static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
            .withApplications( applicationArtifact.getAbsolutePath() )
            .withProperty( "-M-Dhttp.port", HTTP_PORT )
            // spotless:off
            .withProperty( "\"-M-Dbsg.catch.phrase", "All of this will happen again.\"" )
            // spotless:on
            .timeout( DEPLOY_TIMEOUT ).deploy();

    // Same order as the other server tests: JVM check outermost, and the system property set
    // before the deployment starts.
    @ClassRule
    public static TestRule chain = RuleChain.outerRule( JvmVersion.atMost( 17 ) )
            .around( new SystemProperty( "mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE" ) )
            .around( standalone );

    @Before
    public void attachProperties()
    {
        standalone.attachProperties();
    }

    @After
    public void attachLogs()
    {
        // As an After method this runs even when the test fails, so the logs are attached for
        // failures too.
        standalone.attachServerLog();
        standalone.attachAppLog( applicationDescriptor.getArtifactFileName() );
    }

    @Test
    public void resolvesGlobalProperty() throws Exception
    {
        getExpecting( "global", "This organism and derivative genetic material is restricted intellectual property." );
    }

    @Test
    public void resolvesConfigurationProperties() throws Exception
    {
        getExpecting( "configuration", "You know nothing, Jon Snow. - Ygritte, from Beyond the Wall" );
    }

    @Test
    public void resolvesSystemProperties() throws Exception
    {
        getExpecting( "system", "All of this has happened before. All of this will happen again." );
    }

    @Test
    public void resolvesEnvironmentProperties() throws Exception
    {
        // A variable expected to exist on each OS family is chosen; the expected body is the test
        // JVM's own value, so the server must see the same environment.
        String environmentVariable = SystemUtils.IS_OS_WINDOWS ? "COMPUTERNAME" : "HOME";
        getExpecting( "environment/" + environmentVariable, System.getenv( environmentVariable ) );
    }

    @Test
    public void cannotResolveNonExistentProperty() throws Exception
    {
        // A property that cannot be found must still yield status 200 and this fixed text.
        getExpecting( "non-existent", "Null object pattern might save you some headaches." );
    }

    private void getExpecting( String path, String body ) throws IOException
    {
        // Polls every 100 ms for up to 60000 ms, about 600 attempts, so the app may still be
        // starting when a test begins.
        new PollingProber( POLLING_TIMEOUT, POLLING_INTERVAL ).check( new JUnitLambdaProbe( () -> {
            HttpResponse httpResponse = HttpUtils.Get( BASE_URL + path ).execute().returnResponse();
            // The raw Matcher cast lets the combined status-and-body matcher apply to the
            // HttpResponse; both parts must hold in the same attempt.
            MatcherAssert.assertThat( httpResponse, (Matcher) CoreMatchers.both( HttpResponseStatusCodeMatcher.hasStatusCode( 200 ) )
                    .and( HttpResponseContentStringMatcher.body( Matchers.is( body ) ) ) );
            return true;
        } ) );
    }

    @Override
    public int getTestTimeoutSecs()
    {
        return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
    }
}
