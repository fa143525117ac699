// Stand-in for the older-generation host's org.mule.api.security.SecurityContext: holds an authentication.
package org.mule.api.security;

public interface SecurityContext {
    Authentication getAuthentication();

    void setAuthentication(Authentication authentication);
}
