// Stand-in for the older-generation host's org.mule.api.security.SecurityFilter: called members only.
package org.mule.api.security;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public interface SecurityFilter {
    void doFilter(MuleEvent event) throws MuleException;
}
