// Stand-in for the older-generation host's org.mule.api.security.TlsDirectTrustStore: called members only.
package org.mule.api.security;

/** Marks TLS settings holding a trust store given by location. */
public interface TlsDirectTrustStore {
}
