/*
 * Picks the packet reader and writer for cluster traffic: a set key gives the encrypting helper,
 * no key gives the plain one, and FIPS mode without a key is refused.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.nio.PacketIOHelper;

public class SecuredPacketIOHelperBuilder
{
    private boolean isFipsEnabled = false;
    private String key = null;

    public SecuredPacketIOHelperBuilder withKey(String key)
    {
        this.key = key;
        return this;
    }

    public SecuredPacketIOHelperBuilder withFipsEnabled(boolean isFipsEnabled)
    {
        this.isFipsEnabled = isFipsEnabled;
        return this;
    }

    public PacketIOHelper build()
    {
        // Only a null key counts as absent, and the key is checked first, so FIPS mode never
        // blocks a set key.
        if (key != null)
            return new SecuredPacketIOHelper(key);
        else if (isFipsEnabled)
            throw new IllegalArgumentException("Cluster key must be defined in FIPS mode. Define the mule.cluster.network.encryption.key property");
        else
            return new PacketIOHelper();
    }
}
