/*
 * Reruns the inherited resource class-loading tests against the same application packaged with the
 * old packager and deployed by this class's own rule; the whole class is ignored, so none of its
 * tests run.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.distributions.server.util.PackagerUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Ignore("EE-7460")
public class ResourceClassLoadingCompatibilityTestCase extends ResourceClassLoadingTestCase
{

    /**
     * Built at class load so the path exists when the rule below deploys it.
     */
    private static final File applicationArtifact = PackagerUtils.packageWithOldPackager( "resource-classloading", applicationDescriptor, true );

    @ClassRule
    public static MuleDeployment standalone = AbstractEeAppControl.builderWithDefaultConfig()
            .withApplications( applicationArtifact.getAbsolutePath() )
            .withProperty( "-M-Dhttp.port", HTTP_PORT ).timeout( 120 ).deploy();

    /**
     * Overridden so the hooks act on the deployment declared in this class.
     */
    @Override
    @Before
    public void attachProperties()
    {
        standalone.attachProperties();
    }

    @Override
    @After
    public void attachLogs()
    {
        standalone.attachServerLog();
        standalone.attachAppLog( applicationDescriptor.getArtifactFileName() );
    }

    @Override
    public int getTestTimeoutSecs()
    {
        return EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
    }
}
