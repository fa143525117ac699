// Stand-in for the older-generation host's org.mule.api.security.TlsDirectKeyStore: called members only.
package org.mule.api.security;

/** Marks TLS settings holding a key store given by location and passwords. */
public interface TlsDirectKeyStore {
}
