// Stand-in for the older-generation host's org.mule.api.MuleSession: called members only.
package org.mule.api;

import java.util.Set;

public interface MuleSession {
    <T> T getProperty(String name);
    void setProperty(String name, Object value);
    Set<String> getPropertyNamesAsSet();
    /**
     * Kept as a session property here; the host keeps it apart.
     */
    default org.mule.api.security.SecurityContext getSecurityContext() { return getProperty("_securityContext"); }
    default void setSecurityContext(org.mule.api.security.SecurityContext context) { setProperty("_securityContext", context); }
}
