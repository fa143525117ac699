// Stand-in for the older-generation host's org.mule.api.security.SecurityProviderNotFoundException: called members only.
package org.mule.api.security;

import org.mule.api.MuleException;

public class SecurityProviderNotFoundException extends MuleException {
    public SecurityProviderNotFoundException(String message) { super(message); }
}
