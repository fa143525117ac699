package com.garletia.mule.saml;

import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.mule.api.MuleEvent;
import org.mule.api.security.Authentication;

/**
 * A SAML assertion presented for authentication, with the alias of the certificate that must have signed it and the
 * security realm it is checked in. The principal is the assertion's subject (its name id).
 */
public class SAMLAuthenticationAdapter implements Authentication
{
    private final AssertionWrapper assertion;
    private final String certificateAlias;
    private final String securityRealm;
    /**
     * False until setAuthenticated is called. The constructor does no checking of the assertion.
     */
    private boolean authenticated;
    /**
     * Null until setEvent is called.
     */
    private MuleEvent event;

    public SAMLAuthenticationAdapter(AssertionWrapper assertion, String certificateAlias, String securityRealm)
    {
        this.assertion = assertion;
        this.certificateAlias = certificateAlias;
        this.securityRealm = securityRealm;
    }

    @Override
    public Object getPrincipal()
    {
        // When there is no SAML 2 assertion, subject or name id, the principal falls back to the
        // assertion's id.
        if (assertion.getSaml2() != null && assertion.getSaml2().getSubject() != null && assertion.getSaml2().getSubject().getNameID() != null)
        {
            return assertion.getSaml2().getSubject().getNameID().getValue();
        }
        return assertion.getId();
    }

    @Override
    public boolean isAuthenticated()
    {
        return authenticated;
    }

    @Override
    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    @Override
    public MuleEvent getEvent()
    {
        return event;
    }

    @Override
    public void setEvent(MuleEvent event)
    {
        this.event = event;
    }

    public AssertionWrapper getAssertion()
    {
        return assertion;
    }

    public String getCertificateAlias()
    {
        return certificateAlias;
    }

    public String getSecurityRealm()
    {
        return securityRealm;
    }
}
