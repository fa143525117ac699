// Stand-in for the older-generation host's org.mule.api.security.EncryptionStrategyNotFoundException: called members only.
package org.mule.api.security;

import org.mule.api.MuleException;

public class EncryptionStrategyNotFoundException extends MuleException {
    public EncryptionStrategyNotFoundException(String message) { super(message); }
}
