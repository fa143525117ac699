// Stand-in for the older-generation host's org.mule.config.MuleManifest: called members only.
package org.mule.config;

/** The running product's version: the system property "mule.version", else 3.9.0 (the last of the older generation). */
public final class MuleManifest {
    private MuleManifest() { }

    /**
     * Unlike the host, which reads the version from its jar manifest, this stub has no manifest
     * lookup.
     */
    public static String getProductVersion() { return System.getProperty("mule.version", "3.9.0"); }
}
