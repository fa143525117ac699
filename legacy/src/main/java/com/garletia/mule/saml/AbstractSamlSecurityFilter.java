package com.garletia.mule.saml;

import org.mule.api.MuleEvent;
import org.mule.api.security.SecurityContext;
import org.mule.security.AbstractAuthenticationFilter;

/**
 * Security filter for SAML: an outbound event carries the SAML authentication of its session's security context to
 * the subclass (null when the session has none).
 */
public abstract class AbstractSamlSecurityFilter extends AbstractAuthenticationFilter
{
    protected void authenticateOutbound(MuleEvent event)
    {
        SecurityContext context = event.getSession().getSecurityContext();
        // Assumes that any authentication in the context is a SAMLAuthenticationAdapter. Any other
        // kind throws ClassCastException here, while a null one passes through as null.
        doAuthenticateOutbound(event, context == null ? null : (SAMLAuthenticationAdapter) context.getAuthentication());
    }

    protected abstract void doAuthenticateOutbound(MuleEvent event, SAMLAuthenticationAdapter auth);
}
