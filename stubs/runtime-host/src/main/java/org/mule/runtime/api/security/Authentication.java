// Stand-in for the runtime host type org.mule.runtime.api.security.Authentication: called members only.
package org.mule.runtime.api.security;

public interface Authentication extends java.io.Serializable {
  Object getCredentials();
  Object getPrincipal();
}
