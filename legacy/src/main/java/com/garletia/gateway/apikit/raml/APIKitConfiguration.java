package com.garletia.gateway.apikit.raml;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.mule.api.MuleContext;
import org.mule.module.apikit.AbstractConfiguration;

/**
 * Finds an application's APIkit configurations: the routers' and the RAML proxies'.
 */
public class APIKitConfiguration
{
    public Collection<AbstractConfiguration> getConfigurations(MuleContext muleContext)
    {
        // A LinkedHashSet keeps the routers' configurations first, in their order, and drops a
        // proxy configuration that equals one already present.
        Collection<AbstractConfiguration> configurations = new LinkedHashSet<AbstractConfiguration>(AbstractConfiguration.getAllConfigurations(muleContext));
        configurations.addAll(muleContext.getRegistry().lookupObjects(RamlProxyConfiguration.class));
        return configurations;
    }
}
