package com.garletia.gateway.policies;

/**
 * The policies' settings, read from system properties.
 */
public final class PoliciesPropertiesUtils
{
    public static final String POLICIES_POLLING_INTERVAL_PROPERTY = "anypoint.platform.policies_polling_interval";
    public static final String INJECT_TRAITS_PROPERTY = "anypoint.platform.inject_traits";

    private PoliciesPropertiesUtils()
    {
    }

    /**
     * Milliseconds between two looks at the policies folder, or null when not set.
     */
    public static String getPoliciesPollingInterval()
    {
        // Returned as text. Parsing it, and any default when it is null, are up to the caller.
        return System.getProperty(POLICIES_POLLING_INTERVAL_PROPERTY);
    }

    /**
     * Whether applied policies' RAML traits and security schemes are injected into the APIkit
     * RAMLs (on unless set to false).
     */
    public static boolean doInjectTraits()
    {
        // Parsing ignores case, so any value other than "true", a typo included, turns injection
        // off.
        return Boolean.parseBoolean(System.getProperty(INJECT_TRAITS_PROPERTY, "true"));
    }
}
