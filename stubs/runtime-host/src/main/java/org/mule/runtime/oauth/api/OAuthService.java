// Stand-in for the runtime host's OAuth service contract: called members only.
package org.mule.runtime.oauth.api;

import java.util.Map;

import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.oauth.api.builder.OAuthClientCredentialsDancerBuilder;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;

public interface OAuthService extends Service {

  OAuthClientCredentialsDancerBuilder clientCredentialsGrantTypeDancerBuilder(LockFactory lockProvider,
                                                                            Map<String, ResourceOwnerOAuthContext> tokensStore,
                                                                            MuleExpressionLanguage expressionEvaluator);
}
