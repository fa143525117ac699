// Stand-in for the runtime host's OAuth service's client-credentials dancer contract: called members only.
package org.mule.runtime.oauth.api;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;

public interface ClientCredentialsOAuthDancer {

  CompletableFuture<String> accessToken();

  CompletableFuture<Void> refreshToken();

  ResourceOwnerOAuthContext getContext();
}
