package com.garletia.mule.saml.cxf;

import com.garletia.mule.saml.SAMLAuthenticationAdapter;

/**
 * Further checks of an authenticated SAML assertion by the application; it may refuse by throwing, or hand back the
 * authentication to keep.
 */
public interface SAMLVerifyCallback
{
    /**
     * The returned authentication may be the one passed in.
     */
    SAMLAuthenticationAdapter verify(SAMLAuthenticationAdapter authentication);
}
