// Stand-in for the host JDBC transport's org.mule.transport.jdbc.config.JdbcNamespaceHandler: the jdbc connector
// element (the EE handler registers its own connector class over it).
package org.mule.transport.jdbc.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.transport.jdbc.JdbcConnector;

/**
 * Only the connector element is registered here; Mule's own handler also registers the jdbc
 * endpoint, query and transaction elements.
 */
public class JdbcNamespaceHandler extends AbstractMuleNamespaceHandler {
    public void init() {
        registerConnectorDefinitionParser(JdbcConnector.class);
    }
}
