// Stand-in for the host FTP transport's org.mule.transport.ftp.config.FtpNamespaceHandler: the ftp connector element
// (the EE handler registers its own connector class over it).
package org.mule.transport.ftp.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.transport.ftp.FtpConnector;

public class FtpNamespaceHandler extends AbstractMuleNamespaceHandler {
    public void init() {
        registerConnectorDefinitionParser(FtpConnector.class);
    }
}
