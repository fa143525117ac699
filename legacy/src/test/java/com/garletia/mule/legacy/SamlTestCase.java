package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.legacy.example.SamlExample;
import com.garletia.mule.saml.SAMLAuthenticationAdapter;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.interceptor.Fault;
import org.apache.ws.security.components.crypto.Crypto;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.api.security.Authentication;

/**
 * SAMLVerifyInterceptor on received SAML 2 assertions, signed with test keys made by the JDK's keytool at test time.
 */
public class SamlTestCase
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Crypto crypto;

    @Before
    public void keys() throws Exception
    {
        crypto = SamlExample.crypto(SamlExample.keyStore(folder.getRoot()));
    }

    @Test
    public void assertionSignedByTheTrustedKeyIsAccepted() throws Exception
    {
        Authentication authentication = SamlExample.verify(crypto, SamlExample.signedAssertion(crypto, "alice", "idp"));
        assertEquals("alice", authentication.getPrincipal());
        assertTrue(authentication.isAuthenticated());
    }

    @Test
    public void authenticationHandedBackByTheCallbackIsTheOneAuthenticated() throws Exception
    {
        Authentication authentication = SamlExample.verify(crypto, SamlExample.signedAssertion(crypto, "alice", "idp"),
            saml -> new SAMLAuthenticationAdapter(saml.getAssertion(), saml.getCertificateAlias(), "partners"));
        assertEquals("partners", ((SAMLAuthenticationAdapter) authentication).getSecurityRealm());
        assertTrue(authentication.isAuthenticated());
    }

    @Test
    public void assertionSignedByAnotherKeyIsRefusedAsClientFault() throws Exception
    {
        String assertion = SamlExample.signedAssertion(crypto, "alice", "rogue");
        SoapFault fault = assertThrows(SoapFault.class, () -> SamlExample.verify(crypto, assertion));
        assertEquals(Fault.FAULT_CODE_CLIENT, fault.getFaultCode());
    }

    @Test
    public void tamperedAssertionIsRefused() throws Exception
    {
        String assertion = SamlExample.signedAssertion(crypto, "alice", "idp").replace(">alice<", ">mallory<");
        assertThrows(SoapFault.class, () -> SamlExample.verify(crypto, assertion));
    }
}
