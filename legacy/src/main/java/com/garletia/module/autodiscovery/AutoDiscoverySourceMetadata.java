package com.garletia.module.autodiscovery;

import com.garletia.module.autodiscovery.utils.ApiKey;

import org.mule.construct.Flow;
import org.mule.module.apikit.AbstractConfiguration;

/**
 * An API an application declares, kept in its registry: the flow that serves it and, for an APIkit
 * API, its APIkit configuration.
 */
public class AutoDiscoverySourceMetadata implements AutoDiscoveryMetadata
{
    private final String name;
    private final String version;
    private final Flow flow;
    /**
     * Given for an APIkit API. Other sources pass what they have.
     */
    private final AbstractConfiguration apikitConfiguration;

    public AutoDiscoverySourceMetadata(String name, String version, Flow flow, AbstractConfiguration apikitConfiguration)
    {
        this.name = name;
        this.version = version;
        this.flow = flow;
        this.apikitConfiguration = apikitConfiguration;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    public ApiKey getApiKey()
    {
        // A new key on every call. Keys compare by name and version, so keys from repeated calls
        // are equal.
        return new ApiKey(name, version);
    }

    public String getNameAndVersion()
    {
        // Same text as ApiKey.toString, for example "orders:1.0".
        return name + ":" + version;
    }

    public Flow getFlow()
    {
        return flow;
    }

    public String getFlowId()
    {
        // The flow's name serves as its id, so this needs a flow.
        return flow.getName();
    }

    public AbstractConfiguration getApikitConfiguration()
    {
        return apikitConfiguration;
    }
}
