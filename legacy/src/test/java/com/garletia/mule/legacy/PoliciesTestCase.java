package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.config.PoliciesNamespaceHandler;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;
import com.garletia.mule.legacy.example.PoliciesExample;
import com.garletia.mule.legacy.example.PoliciesExample.LoadedPoliciesCoreExtension;
import com.garletia.mule.legacy.example.PoliciesExample.OrdersApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.construct.Flow;
import org.mule.module.apikit.AbstractConfiguration;
import org.mule.module.apikit.injector.RamlUpdater;

/**
 * Policies v3 through PoliciesCoreExtension, with the host's part (deployment service, the
 * application "orders-app" and its flow) from PoliciesExample: without a license the extension
 * and the policy namespace refuse; from just behind both checks a policy in $mule.home/policies is
 * loaded, stored, applied to the application's flow and removed with its file.
 */
public class PoliciesTestCase
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File policy;
    private ClassLoader original;
    private LoadedPoliciesCoreExtension extension;

    @Before
    public void muleHome() throws Exception
    {
        File muleHome = folder.newFolder("mule-home");
        System.setProperty("mule.home", muleHome.getAbsolutePath());
        policy = PoliciesExample.copySamplePolicy(muleHome);
        original = Thread.currentThread().getContextClassLoader();
    }

    @After
    public void stop() throws Exception
    {
        if (extension != null)
        {
            extension.stop();
            extension.dispose();
        }
        Thread.currentThread().setContextClassLoader(original);
        System.clearProperty("mule.home");
    }

    @Test
    public void extensionAndPolicyNamespaceRefuseWithoutLicense() throws Exception
    {
        OrdersApp app = new OrdersApp();
        extension = PoliciesExample.extension(app);
        extension.initialise();
        assertNull(extension.getPoliciesStore());
        extension.onDeploymentSuccess(PoliciesExample.APP);
        assertEquals("accepted: order-1", app.send("order-1"));

        assertThrows(RuntimeException.class, PoliciesNamespaceHandler::new);
        PolicyDefinition definition = new PolicyDefinition(policy);
        definition.parse();
        assertFalse(definition.isValid());
    }

    @Test
    public void policyFromTheFolderIsStoredAppliedToTheFlowAndRemovedWithItsFile() throws Exception
    {
        OrdersApp app = deployBehindLicenseChecks();

        PolicyDefinitionEntry stored = extension.getPoliciesStore().load().iterator().next();
        assertEquals("stamp.xml", stored.getKey());
        assertFalse(stored.isOnline());
        assertEquals(Collections.singleton("stamp.xml"), extension.getPoliciesManager().getAppliedPolicies(PoliciesExample.APP));
        assertEquals("accepted: order-1 [policy stamp #7]", app.send("order-1"));

        Files.delete(policy.toPath());
        PoliciesExample.waitUntilPolicyRuns(app, false);
        assertTrue(extension.getPoliciesManager().getAppliedPolicies(PoliciesExample.APP).isEmpty());
        assertTrue(extension.getPoliciesStore().load().isEmpty());
        assertEquals("accepted: order-2", app.send("order-2"));
    }

    @Test
    public void policyDroppedIntoTheFolderIsAppliedOnlyToMatchingApplicationsAndBrokenOnesNotAtAll() throws Exception
    {
        Files.delete(policy.toPath());
        OrdersApp app = deployBehindLicenseChecks();
        assertTrue(extension.getPoliciesManager().getAppliedPolicies(PoliciesExample.APP).isEmpty());

        File policies = policy.getParentFile();
        String sample = new String(Files.readAllBytes(new File(getClass().getResource("/policies/stamp.xml").toURI()).toPath()), StandardCharsets.UTF_8);
        Files.write(new File(policies, "broken.xml").toPath(), "<policy xmlns=\"http://www.garletia.org/schema/mule/policy\">".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(policies, "other-app.xml").toPath(), sample.replace(PoliciesExample.APP, "billing-app").getBytes(StandardCharsets.UTF_8));
        // Notifications run one after the other: once orders.xml runs, the others were handled.
        long deadline = System.currentTimeMillis() + 10000;
        while (extension.getPoliciesStore().load().size() < 1 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(50);
        }
        Files.write(new File(policies, "orders.xml").toPath(), sample.getBytes(StandardCharsets.UTF_8));
        PoliciesExample.waitUntilPolicyRuns(app, true);

        assertEquals(Collections.singleton("orders.xml"), extension.getPoliciesManager().getAppliedPolicies(PoliciesExample.APP));
        assertEquals("accepted: order-3 [policy stamp #7]", app.send("order-3"));
        assertNull(extension.getPoliciesStore().load("broken.xml"));
    }

    @Test
    public void policyTraitIsDefinedInEachApikitConfigurationOfTheFlow() throws Exception
    {
        String sample = new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8);
        Files.write(policy.toPath(), sample.replace("<before>", "<raml-trait id=\"stamped\">description: stamped</raml-trait>\n    <before>").getBytes(StandardCharsets.UTF_8));
        OrdersApp app = new OrdersApp();
        RamlUpdater first = apikitConfiguration(app, "first-api");
        RamlUpdater second = apikitConfiguration(app, "second-api");
        deployBehindLicenseChecks(app);

        verify(first).injectTrait("stamped", "description: stamped");
        verify(second).injectTrait("stamped", "description: stamped");
        verify(second).applyTrait("stamped", "post:/orders");
    }

    @Test
    public void exceptionProcessorsOfARemovedPolicyNoLongerRun() throws Exception
    {
        String sample = new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8);
        Files.write(policy.toPath(), sample.replace("<before>", "<before-exception>\n        <spring:bean id=\"stamp-on-error\" class=\"com.garletia.mule.legacy.example.PoliciesExample$StampProcessor\"/>\n    </before-exception>\n    <before>").getBytes(StandardCharsets.UTF_8));
        OrdersApp app = new OrdersApp();
        Flow flow = app.getMuleContext().getRegistry().lookupObject("orders");
        flow.getMessageProcessors().add(event ->
        {
            if (event.getMessage().getPayload().toString().contains("rejected"))
            {
                throw new IllegalStateException("rejected");
            }
            return event;
        });
        flow.setExceptionListener((exception, event) -> event);
        deployBehindLicenseChecks(app);
        assertEquals("accepted: rejected [policy stamp #7] [policy null #null]", app.send("rejected"));

        Files.delete(policy.toPath());
        PoliciesExample.waitUntilPolicyRuns(app, false);
        assertEquals("accepted: rejected", app.send("rejected"));
    }

    private static RamlUpdater apikitConfiguration(OrdersApp app, String name) throws Exception
    {
        RamlUpdater updater = mock(RamlUpdater.class);
        AbstractConfiguration configuration = mock(AbstractConfiguration.class);
        when(configuration.getRamlUpdater()).thenReturn(updater);
        when(configuration.getFlowActionRefs(any())).thenReturn(Collections.singleton("post:/orders"));
        app.getMuleContext().getRegistry().registerObject(name, configuration);
        return updater;
    }

    private OrdersApp deployBehindLicenseChecks() throws Exception
    {
        return deployBehindLicenseChecks(new OrdersApp());
    }

    private OrdersApp deployBehindLicenseChecks(OrdersApp app) throws Exception
    {
        Thread.currentThread().setContextClassLoader(PoliciesExample.behindLicenseCheck(original));
        extension = PoliciesExample.extension(app);
        extension.loadBehindLicenseCheck();
        extension.start();
        extension.onMuleContextConfigured(PoliciesExample.APP, app.getMuleContext());
        extension.onDeploymentSuccess(PoliciesExample.APP);
        return app;
    }
}
