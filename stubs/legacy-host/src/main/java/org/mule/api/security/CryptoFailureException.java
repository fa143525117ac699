// Stand-in for the older-generation host's org.mule.api.security.CryptoFailureException: called members only.
package org.mule.api.security;

import org.mule.api.MuleException;

public class CryptoFailureException extends MuleException {
    public CryptoFailureException(String message) { super(message); }
}
