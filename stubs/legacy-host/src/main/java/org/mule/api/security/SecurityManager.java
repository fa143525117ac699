// Stand-in for the older-generation host's org.mule.api.security.SecurityManager: authenticates through the first of
// its providers that supports the authentication's type.
package org.mule.api.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurityManager {
    private final List<SecurityProvider> providers = new CopyOnWriteArrayList<>();

    public void addProvider(SecurityProvider provider) {
        providers.add(provider);
    }

    public Authentication authenticate(Authentication authentication) throws SecurityException, SecurityProviderNotFoundException, UnknownAuthenticationTypeException {
        if (providers.isEmpty()) {
            throw new SecurityProviderNotFoundException("No security provider");
        }
        for (SecurityProvider provider : providers) {
            if (provider.supports(authentication.getClass())) {
                return provider.authenticate(authentication);
            }
        }
        throw new UnknownAuthenticationTypeException(authentication);
    }

    /**
     * Ignores the providers; the host delegates to a supporting provider or throws.
     */
    public SecurityContext createSecurityContext(Authentication authentication) throws UnknownAuthenticationTypeException {
        return new SecurityContext() {
            private Authentication current = authentication;

            public Authentication getAuthentication() { return current; }

            public void setAuthentication(Authentication a) { current = a; }
        };
    }
}
