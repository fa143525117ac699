// Stand-in for the runtime host's where client credentials travel in a token request: called members only.
package org.mule.runtime.oauth.api.builder;

public enum ClientCredentialsLocation {
  BASIC_AUTH_HEADER, BODY, QUERY_PARAMS
}
