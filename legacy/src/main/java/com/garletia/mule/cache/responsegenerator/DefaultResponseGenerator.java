/*
 * Builds the reply to a request from a cached response event. The cached message is copied into a
 * new message on a new event tied to the requesting event's session, and the cached event's
 * session variables are copied across.
 */
package com.garletia.mule.cache.responsegenerator;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

public class DefaultResponseGenerator implements ResponseGenerator {


    @Override
    public MuleEvent create(MuleEvent requestedEvent, MuleEvent cachedResponseEvent){
        MuleMessage clonedMessage = new DefaultMuleMessage(cachedResponseEvent.getMessage());
        DefaultMuleEvent result = new DefaultMuleEvent(clonedMessage,requestedEvent,requestedEvent.getSession());
        for(String property :cachedResponseEvent.getSessionVariableNames()) {
            result.setSessionVariable(property,cachedResponseEvent.getSessionVariable(property));
        }
        return result;
    }

}
