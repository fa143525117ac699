/*
 * Subclasses the SAML security filter base class with three hook methods that have empty bodies,
 * so this subclass adds no inbound checks, outbound work or initialisation steps of its own.
 */
package com.garletia.mule.saml.cxf;

import com.garletia.mule.saml.AbstractSamlSecurityFilter;
import com.garletia.mule.saml.SAMLAuthenticationAdapter;

import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.security.CryptoFailureException;
import org.mule.api.security.EncryptionStrategyNotFoundException;
import org.mule.api.security.SecurityProviderNotFoundException;
import org.mule.api.security.UnknownAuthenticationTypeException;

public final class CxfSAMLSecurityFilter extends AbstractSamlSecurityFilter {
   
    /**
     * Returns without reading the event and throws none of the declared exceptions, so inbound
     * events pass through this method unchanged.
     */
    protected void authenticateInbound(final MuleEvent event) throws org.mule.api.security.SecurityException,
            CryptoFailureException, SecurityProviderNotFoundException,
            EncryptionStrategyNotFoundException, UnknownAuthenticationTypeException {
    }

    /**
     * Leaves both the event and the SAML adapter untouched.
     */
    @Override
    protected void doAuthenticateOutbound(final MuleEvent event,
            final SAMLAuthenticationAdapter auth) {
    }

    protected void doInitialise() throws InitialisationException {
    }
}
