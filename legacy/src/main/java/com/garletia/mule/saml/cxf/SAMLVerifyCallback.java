package com.garletia.mule.saml.cxf;

import com.garletia.mule.saml.SAMLAuthenticationAdapter;

/**
 * Further checks of a received SAML assertion by the application, before it is authenticated; it may refuse by
 * throwing, or hand back the authentication to authenticate and keep.
 */
public interface SAMLVerifyCallback
{
    SAMLAuthenticationAdapter verify(SAMLAuthenticationAdapter authentication);
}
