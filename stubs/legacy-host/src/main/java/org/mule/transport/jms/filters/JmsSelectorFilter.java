// Stand-in for the host JMS transport's org.mule.transport.jms.filters.JmsSelectorFilter: a JMS message selector.
package org.mule.transport.jms.filters;

import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

public class JmsSelectorFilter implements Filter {
    private String expression;

    public boolean accept(MuleMessage message) { return true; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
}
