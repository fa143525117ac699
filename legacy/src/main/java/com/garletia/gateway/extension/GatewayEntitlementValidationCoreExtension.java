package com.garletia.gateway.extension;

import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureValidator;

import org.apache.log4j.Logger;
import org.mule.MuleCoreExtension;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.launcher.DeploymentListener;

/**
 * Base of the gateway's core extensions: the extension is loaded only when the "mule-ee" license
 * includes the API Gateway feature; without it the extension stays unloaded and does nothing.
 */
public abstract class GatewayEntitlementValidationCoreExtension implements MuleCoreExtension, DeploymentListener
{
    /**
     * The feature the "mule-ee" license must include for the extension to load.
     */
    public static final Feature API_GATEWAY_FEATURE = new Feature("api-gateway", "API Gateway");

    private static final Logger LOGGER = Logger.getLogger(GatewayEntitlementValidationCoreExtension.class);

    /**
     * Set once the entitlement check and the subclass initialisation succeeded.
     */
    protected volatile boolean extensionLoaded;

    @Override
    public void initialise() throws InitialisationException
    {
        try
        {
            // The license is validated first and then checked for the feature. A failure at either
            // step lands in the catch below.
            new FeatureValidator(API_GATEWAY_FEATURE).validate(LicenseManagementFactory.getInstance().createLicenseManager("mule-ee").validate("mule-ee"));
        }
        catch (LicenseKeyException | RuntimeException e)
        {
            // RuntimeException is caught as well, so any license problem leaves the extension
            // unloaded instead of failing initialisation.
            LOGGER.warn(getName() + " not loaded: the license does not include " + API_GATEWAY_FEATURE.getName() + " (" + e.getMessage() + ")");
            return;
        }
        initialiseCoreExtension();
        // Set only after initialiseCoreExtension returned normally. If it throws, the flag stays
        // false.
        extensionLoaded = true;
    }

    /**
     * Called only after the entitlement check passed.
     */
    public abstract void initialiseCoreExtension() throws InitialisationException;
}
