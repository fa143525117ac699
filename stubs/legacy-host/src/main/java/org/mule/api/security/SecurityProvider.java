// Stand-in for the older-generation host's org.mule.api.security.SecurityProvider: called members only.
package org.mule.api.security;

public interface SecurityProvider {
    boolean supports(Class<?> authenticationType);

    Authentication authenticate(Authentication authentication) throws SecurityException;
}
