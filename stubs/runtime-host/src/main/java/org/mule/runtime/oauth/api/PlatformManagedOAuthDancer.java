// Stand-in for the runtime host's OAuth service's platform-managed dancer contract: called members only.
package org.mule.runtime.oauth.api;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.oauth.api.listener.PlatformManagedOAuthStateListener;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;

public interface PlatformManagedOAuthDancer {

  CompletableFuture<String> accessToken();

  CompletableFuture<Void> refreshToken();

  CompletableFuture<PlatformManagedConnectionDescriptor> getConnectionDescriptor();

  void addListener(PlatformManagedOAuthStateListener listener);

  void removeListener(PlatformManagedOAuthStateListener listener);

  void invalidateContext();

  ResourceOwnerOAuthContext getContext();
}
