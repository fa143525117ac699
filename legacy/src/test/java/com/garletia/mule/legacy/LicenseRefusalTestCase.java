package com.garletia.mule.legacy;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.config.ThrottlingNamespaceHandler;
import com.garletia.mule.throttling.config.ThrottlingPolicyLookupConfigurator;
import com.garletia.mule.tracking.config.NamespaceHandler;

import org.junit.Test;
import org.mule.DefaultMuleContext;

/**
 * Without a valid "mule-ee" license nothing configures the licensed modules: the namespace
 * handlers (woven license check) are never built and the throttling lookup is never registered.
 */
public class LicenseRefusalTestCase
{
    @Test
    public void namespaceHandlersAreNotBuiltWithoutLicense()
    {
        assertThrows(RuntimeException.class, NamespaceHandler::new);
        assertThrows(RuntimeException.class, ThrottlingNamespaceHandler::new);
    }

    @Test
    public void throttlingLookupIsNotRegisteredWithoutLicense() throws Exception
    {
        DefaultMuleContext context = TestHost.context("app");
        MuleThrottlingManager manager = (MuleThrottlingManager) context.getRegistry().get(MuleThrottlingManager.OBJECT_THROTTLING_MANAGER);
        final boolean[] asked = {false};
        ThrottlingPolicyLookupConfigurator configurator = new ThrottlingPolicyLookupConfigurator();
        configurator.setMuleContext(context);
        configurator.setLookup((source, event) -> {
            asked[0] = true;
            return null;
        });
        assertThrows(RuntimeException.class, configurator::initialise);
        manager.lookupPolicy(null, null);
        assertTrue("the manager has no lookup", !asked[0]);
    }
}
