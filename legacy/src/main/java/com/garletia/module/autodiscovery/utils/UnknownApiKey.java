package com.garletia.module.autodiscovery.utils;

/**
 * The key under which online policies that name no API are kept.
 */
public final class UnknownApiKey
{
    /**
     * One shared instance. Because ApiKey equality is by value, a new key with the same two texts
     * matches it as well.
     */
    private static final ApiKey KEY = new ApiKey("<unknown-api>", "<unknown-version>");

    private UnknownApiKey()
    {
    }

    public static ApiKey key()
    {
        return KEY;
    }
}
