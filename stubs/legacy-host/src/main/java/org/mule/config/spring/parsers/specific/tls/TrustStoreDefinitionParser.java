// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.tls.TrustStoreDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific.tls;

import java.util.Map;

/** tls-server: the trust store peers are checked against. */
public class TrustStoreDefinitionParser extends TlsPropertiesDefinitionParser {
    public TrustStoreDefinitionParser() { super(Map.of("path", "trustStore", "storePassword", "trustStorePassword", "type", "trustStoreType", "algorithm", "trustManagerAlgorithm", "explicitOnly", "explicitTrustStoreOnly", "requireClientAuthentication", "requireClientAuthentication")); }
}
