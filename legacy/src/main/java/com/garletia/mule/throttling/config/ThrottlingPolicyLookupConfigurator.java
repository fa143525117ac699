/*
 * Wires a configured ThrottlingPolicyLookup into the MuleThrottlingManager held in the registry
 * under _muleThrottlingManager. Each Mule lifecycle call is forwarded to the lookup when it
 * implements the matching interface. setMuleContext must run before initialise and dispose, since
 * both read the registry through the stored context.
 */
package com.garletia.mule.throttling.config;

import com.garletia.mule.config.license.MuleLicenseValidator;
import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.lookup.api.ThrottlingPolicyLookup;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.module.reboot.EEMuleContainerBootstrap;

/**
 * This class works as anchor on Spring config file to register the lookup for throttling policies into the MuleThrottlingManager.
 * 
 */
public class ThrottlingPolicyLookupConfigurator implements MuleContextAware, Lifecycle
{
    private ThrottlingPolicyLookup lookup;

    private MuleContext muleContext;

    public void setLookup(ThrottlingPolicyLookup lookup)
    {
        this.lookup = lookup;
    }

    public void dispose()
    {
        // The lookup is removed from the manager before its own dispose is called.
        MuleThrottlingManager throttlingManagerFactory = (MuleThrottlingManager) muleContext.getRegistry().get("_muleThrottlingManager");
        throttlingManagerFactory.removeThrottlingPolicyLookup(lookup);
        if (lookup instanceof Disposable)
        {
            ((Disposable) lookup).dispose();
        }
    }

    public void initialise() throws InitialisationException
    {
        // The lookup is initialised first. When it is an AbstractThrottlingPolicyLookup, this call
        // also sets it on the manager through setThrottlingPolicyLookup, in addition to the
        // addThrottlingPolicyLookup call below.
        if (lookup instanceof Initialisable)
        {
            ((Initialisable) lookup).initialise();
        }

        // The license check runs after the lookup's initialisation but before registration, so an
        // exception from it leaves the lookup unregistered.
        if (!EEMuleContainerBootstrap.isBypassLicenseCheck())
        {
            MuleLicenseValidator.getInstance().validateServiceRegistryLicense();
        }

        MuleThrottlingManager throttlingManagerFactory = (MuleThrottlingManager) muleContext.getRegistry().get("_muleThrottlingManager");
        throttlingManagerFactory.addThrottlingPolicyLookup(lookup);

    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
        if (lookup instanceof MuleContextAware)
        {
            ((MuleContextAware) lookup).setMuleContext(context);
        }

    }

    public void start() throws MuleException
    {
        if (lookup instanceof Startable)
        {
            ((Startable) lookup).start();
        }

    }

    public void stop() throws MuleException
    {
        if (lookup instanceof Stoppable)
        {
            ((Stoppable) lookup).stop();
        }
    }

}
