// Stand-in for the runtime host type org.mule.runtime.api.security.SecurityContext: called members only.
package org.mule.runtime.api.security;

public interface SecurityContext extends java.io.Serializable {
  Authentication getAuthentication();
}
