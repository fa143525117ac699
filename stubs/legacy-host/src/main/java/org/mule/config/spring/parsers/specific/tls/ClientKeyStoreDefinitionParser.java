// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.tls.ClientKeyStoreDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific.tls;

import java.util.Map;

/** tls-client: the key store the connector shows as a client. */
public class ClientKeyStoreDefinitionParser extends TlsPropertiesDefinitionParser {
    public ClientKeyStoreDefinitionParser() { super(Map.of("path", "clientKeyStore", "storePassword", "clientKeyStorePassword", "type", "clientKeyStoreType")); }
}
