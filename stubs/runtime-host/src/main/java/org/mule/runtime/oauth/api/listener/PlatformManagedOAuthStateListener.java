// Stand-in for the runtime host's platform-managed OAuth state listener: called members only.
package org.mule.runtime.oauth.api.listener;

import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;

public interface PlatformManagedOAuthStateListener extends OAuthStateListener {

  void onAccessToken(ResourceOwnerOAuthContext context);

  void onTokenRefreshed(ResourceOwnerOAuthContext context);
}
