package com.garletia.mule.cluster.hazelcast.persistence;

/**
 * Map names follow looser rules than database table names; this turns a name into one a database
 * accepts.
 */
public final class MapNameNormalizer
{
    private MapNameNormalizer()
    {
    }

    /**
     * Hyphens and dots become underscores and the name is lower-cased, e.g. "My-App.cache" gives
     * "my_app_cache".
     */
    public static String normalize(String mapName)
    {
        // toLowerCase() uses the default locale; other characters, such as spaces, pass through
        // unchanged.
        return mapName.replace("-", "_").replace(".", "_").toLowerCase();
    }
}
