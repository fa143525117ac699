// Stand-in for the host JMS transport's org.mule.transport.jms.redelivery.RedeliveryHandlerFactory.
package org.mule.transport.jms.redelivery;

public interface RedeliveryHandlerFactory {
    RedeliveryHandler create();
}
