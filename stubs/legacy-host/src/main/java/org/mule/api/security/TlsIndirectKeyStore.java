// Stand-in for the older-generation host's org.mule.api.security.TlsIndirectKeyStore: called members only.
package org.mule.api.security;

/** Marks TLS settings holding a client key store given by location. */
public interface TlsIndirectKeyStore {
}
