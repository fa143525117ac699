// Stand-in for the host JMS transport's org.mule.transport.jms.weblogic.WeblogicJmsConnector: a JMS connector for
// WebLogic's client (which is not served here).
package org.mule.transport.jms.weblogic;

import org.mule.api.MuleContext;
import org.mule.transport.jms.JmsConnector;

public class WeblogicJmsConnector extends JmsConnector {
    public WeblogicJmsConnector(MuleContext context) {
        super(context);
    }
}
