package com.garletia.module.autodiscovery.utils;

import java.io.Serializable;

/**
 * Identifies an API by its name and version.
 */
public class ApiKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String version;

    public ApiKey(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // instanceof rather than a class check, so a subclass instance can equal a plain key.
        if (!(o instanceof ApiKey))
        {
            return false;
        }
        ApiKey that = (ApiKey) o;
        // Both parts compare null-safely, so two keys with a null version are equal.
        return java.util.Objects.equals(name, that.name) && java.util.Objects.equals(version, that.version);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields equals compares, so keys work in hash maps and sets.
        return java.util.Objects.hash(name, version);
    }

    @Override
    public String toString()
    {
        // Gives "name:version". A null part prints as "null".
        return name + ":" + version;
    }
}
