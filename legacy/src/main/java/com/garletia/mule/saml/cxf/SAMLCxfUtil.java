package com.garletia.mule.saml.cxf;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.cxf.message.Message;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.saml.ext.AssertionWrapper;

/**
 * Collects SAML assertions that the WSS4J receive-side processing has already stored on a CXF
 * message.
 */
public class SAMLCxfUtil
{

    protected SAMLCxfUtil()
    {
    }

    @SuppressWarnings("unchecked")
    public static Collection<AssertionWrapper> getAssertions(final Message message)
    {
        final Collection<AssertionWrapper> assertions = new LinkedList<AssertionWrapper>();
        // The receive results must already be on the message. If the key is absent the loop
        // dereferences null and throws.
        final List<Object> results = (List<Object>)message.get(WSHandlerConstants.RECV_RESULTS);
        for (final Object result : results)
        {
            // Entries of any other type are skipped, so the result may be empty.
            if (result instanceof WSHandlerResult)
            {
                final WSHandlerResult rResult = (WSHandlerResult)result;
                final List<WSSecurityEngineResult> wsResult = rResult.getResults();
                getAssertions(wsResult, assertions);
            }
        }
        return assertions;
    }

    /**
     * Appends to the caller's collection in result order, so the first assertion found stays
     * first.
     */
    private static void getAssertions(final List<WSSecurityEngineResult> wsResult, final Collection<AssertionWrapper> assertions)
    {
        for (final WSSecurityEngineResult result : wsResult)
        {
            final AssertionWrapper assertion = (AssertionWrapper) result.get(WSSecurityEngineResult.TAG_SAML_ASSERTION);
            // Engine results without a SAML assertion, such as signature or timestamp results, are
            // skipped.
            if (assertion != null)
            {
                assertions.add(assertion);
            }
        }
    }

}
