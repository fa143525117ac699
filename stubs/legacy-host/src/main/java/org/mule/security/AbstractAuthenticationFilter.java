// Stand-in for the older-generation host's org.mule.security.AbstractAuthenticationFilter: a security filter on a
// flow; process() authenticates the inbound event, initialise() runs doInitialise.
package org.mule.security;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.security.CryptoFailureException;
import org.mule.api.security.EncryptionStrategyNotFoundException;
import org.mule.api.security.SecurityException;
import org.mule.api.security.SecurityProviderNotFoundException;
import org.mule.api.security.UnknownAuthenticationTypeException;

public abstract class AbstractAuthenticationFilter implements MessageProcessor {
    public final void initialise() throws InitialisationException {
        doInitialise();
    }

    protected void doInitialise() throws InitialisationException {
    }

    public MuleEvent process(MuleEvent event) throws MuleException {
        authenticateInbound(event);
        return event;
    }

    protected abstract void authenticateInbound(MuleEvent event) throws SecurityException, CryptoFailureException, SecurityProviderNotFoundException,
            EncryptionStrategyNotFoundException, UnknownAuthenticationTypeException;
}
