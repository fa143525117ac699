// Stand-in for the older-generation host's org.mule.api.security.UnknownAuthenticationTypeException.
package org.mule.api.security;

import org.mule.api.MuleException;

public class UnknownAuthenticationTypeException extends MuleException {
    public UnknownAuthenticationTypeException(Authentication authentication) {
        super("No security provider for " + authentication.getClass().getName());
    }
}
