// Stand-in for the runtime host's OAuth state of one resource owner: called members only.
package org.mule.runtime.oauth.api.state;

import java.util.Map;

public interface ResourceOwnerOAuthContext {

  String getResourceOwnerId();

  String getAccessToken();

  String getExpiresIn();

  Map<String, Object> getTokenResponseParameters();
}
