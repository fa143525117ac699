// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.tls.ProtocolHandlerDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific.tls;

import java.util.Map;

/** tls-protocol-handler: the URL protocol handler package. */
public class ProtocolHandlerDefinitionParser extends TlsPropertiesDefinitionParser {
    public ProtocolHandlerDefinitionParser() { super(Map.of("type", "protocolHandler")); }
}
