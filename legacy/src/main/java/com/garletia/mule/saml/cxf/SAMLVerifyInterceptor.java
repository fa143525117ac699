package com.garletia.mule.saml.cxf;

import com.garletia.mule.saml.SAMLAuthenticationAdapter;

import java.util.Collection;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.mule.RequestContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.security.Authentication;
import org.mule.api.security.SecurityContext;
import org.mule.api.security.SecurityProviderNotFoundException;
import org.mule.api.security.UnknownAuthenticationTypeException;

/**
 * Intercepts the SOAP call to retrieve the
 * SAML assertion.  Requires that there is at least one
 * assertion in the SOAP call
 */
public final class SAMLVerifyInterceptor extends AbstractWSS4JInterceptor
{

    private String certificateAlias;
    private String securityRealm;

    private SAMLVerifyCallback callback;

    public SAMLVerifyInterceptor()
    {
        setPhase(Phase.PRE_INVOKE);
    }

    @Override
    public void handleMessage(final SoapMessage message)
    {
        // Relies on the Mule event of the current thread. Without one, this dereferences null.
        final MuleContext muleContext = RequestContext.getEventContext().getMuleContext();
        final MuleEvent event = RequestContext.getEvent();
        final org.mule.api.security.SecurityManager securityManager = muleContext.getSecurityManager();

        final Collection<AssertionWrapper> assertions = SAMLCxfUtil.getAssertions(message);
        try
        {
            // Only the first assertion is authenticated; any others are ignored. With no
            // assertion, next() throws NoSuchElementException, which none of the catch blocks
            // below handle.
            SAMLAuthenticationAdapter samlAuthentication = new SAMLAuthenticationAdapter(assertions.iterator().next(), certificateAlias, securityRealm);
            samlAuthentication.setEvent(event);
            // The callback runs before authentication: what it hands back is what is authenticated,
            // and if it throws, nothing is authenticated and the session context is not set.
            if (callback != null)
            {
                samlAuthentication = this.callback.verify(samlAuthentication);
            }
            final Authentication authResult = securityManager.authenticate(samlAuthentication);
            final SecurityContext context = securityManager.createSecurityContext(authResult);
            context.setAuthentication(authResult);
            event.getSession().setSecurityContext(context);
        }
        catch (final org.mule.api.security.SecurityException e)
        {
            // Credential failures become client faults. A missing provider or an unsupported
            // authentication type is a server configuration problem, so those become server
            // faults.
            throw new SoapFault(e.getLocalizedMessage(), e, Fault.FAULT_CODE_CLIENT);
        }
        catch (SecurityProviderNotFoundException e)
        {
            throw new SoapFault(e.getLocalizedMessage(), e, Fault.FAULT_CODE_SERVER);
        }
        catch (UnknownAuthenticationTypeException e)
        {
            throw new SoapFault(e.getLocalizedMessage(), e, Fault.FAULT_CODE_SERVER);
        }
    }

    public String getCertificateAlias()
    {
        return certificateAlias;
    }

    public void setCertificateAlias(final String certificateAlias)
    {
        this.certificateAlias = certificateAlias;
    }

    public String getSecurityRealm()
    {
        return securityRealm;
    }

    public void setSecurityRealm(final String securityRealm)
    {
        this.securityRealm = securityRealm;
    }

    public SAMLVerifyCallback getCallback()
    {
        return callback;
    }

    public void setCallback(final SAMLVerifyCallback callback)
    {
        this.callback = callback;
    }

}
