// Stand-in for the older-generation host's org.mule.api.security.Authentication: called members only.
package org.mule.api.security;

import org.mule.api.MuleEvent;

public interface Authentication {
    Object getPrincipal();

    boolean isAuthenticated();

    void setAuthenticated(boolean authenticated);

    MuleEvent getEvent();

    void setEvent(MuleEvent event);
}
