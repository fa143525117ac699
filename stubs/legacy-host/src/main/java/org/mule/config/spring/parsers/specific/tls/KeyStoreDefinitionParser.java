// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.tls.KeyStoreDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific.tls;

import java.util.Map;

/** tls-key-store: the connector's own key store. */
public class KeyStoreDefinitionParser extends TlsPropertiesDefinitionParser {
    public KeyStoreDefinitionParser() { super(Map.of("path", "keyStore", "storePassword", "keyStorePassword", "keyPassword", "keyPassword", "type", "keyStoreType", "algorithm", "keyManagerAlgorithm", "keyAlias", "keyAlias")); }
}
