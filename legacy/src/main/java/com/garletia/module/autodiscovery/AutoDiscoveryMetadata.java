package com.garletia.module.autodiscovery;

/**
 * An API an application declares: its name and version.
 */
public interface AutoDiscoveryMetadata
{
    /**
     * With the version, this identifies the API.
     */
    String getName();

    String getVersion();
}
