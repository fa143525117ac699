// Stand-in for the runtime host's OAuth service's dancer base: context store, listeners, token response parsing: called members only.
package org.mule.runtime.oauth.internal;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.oauth.api.exception.RequestAuthenticationException;
import org.mule.runtime.oauth.api.listener.OAuthStateListener;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContextWithRefreshState;
import org.mule.runtime.oauth.internal.config.OAuthDancerConfig;
import org.mule.runtime.oauth.internal.state.TokenResponse;

public abstract class AbstractOAuthDancer<CONFIG extends OAuthDancerConfig> implements Startable, Stoppable {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  protected final CONFIG config;
  private final List<OAuthStateListener> listeners = new CopyOnWriteArrayList<>();

  protected AbstractOAuthDancer(CONFIG config) {
    this.config = config;
  }

  @Override
  public void start() throws MuleException {}

  @Override
  public void stop() throws MuleException {}

  /**
   * Runs the token request for the context of the resource owner the supplier gives.
   */
  protected <T> CompletableFuture<T> doRefreshToken(Supplier<ResourceOwnerOAuthContext> oauthContextSupplier,
                                                    Function<ResourceOwnerOAuthContext, CompletableFuture<T>> refreshTokenRequester) {
    return refreshTokenRequester.apply(oauthContextSupplier.get());
  }

  /**
   * Fails the chain with the error of the token request.
   */
  protected <T> Function<Throwable, T> tokenUrlExceptionHandler(ResourceOwnerOAuthContext context) {
    return t -> {
      throw t instanceof CompletionException ? (CompletionException) t : new CompletionException(t);
    };
  }

  protected TokenResponse parseTokenResponse(HttpResponse response, String tokenUrl, boolean retrieveRefreshToken) {
    String body = IOUtils.toString(response.getEntity().getContent());
    if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
      throw new CompletionException(new RequestAuthenticationException(createStaticMessage("Token URL " + tokenUrl
          + " answered status " + response.getStatusCode() + ": " + body)));
    }
    Map<String, Object> values;
    try {
      values = MAPPER.readValue(body, new TypeReference<LinkedHashMap<String, Object>>() {});
    } catch (Exception e) {
      throw new CompletionException(e);
    }
    String accessToken = (String) values.remove("access_token");
    String refreshToken = (String) values.remove("refresh_token");
    Object expiresIn = values.remove("expires_in");
    return new TokenResponse(accessToken, retrieveRefreshToken ? refreshToken : null,
                             expiresIn == null ? null : expiresIn.toString(), values);
  }

  protected void updateOAuthContextAfterTokenResponse(ResourceOwnerOAuthContext context) {
    config.getTokensStore().put(storeKey(context.getResourceOwnerId()), context);
  }

  protected ResourceOwnerOAuthContext getContextForResourceOwner(String resourceOwnerId) {
    Lock lock = config.getLockProvider().createLock(storeKey(resourceOwnerId));
    lock.lock();
    try {
      return config.getTokensStore().computeIfAbsent(storeKey(resourceOwnerId),
                                                     k -> new ResourceOwnerOAuthContextWithRefreshState(resourceOwnerId));
    } finally {
      lock.unlock();
    }
  }

  public void invalidateContext(String resourceOwnerId) {
    config.getTokensStore().remove(storeKey(resourceOwnerId));
  }

  private String storeKey(String resourceOwnerId) {
    return config.getName() + "-" + resourceOwnerId;
  }

  protected void doAddListener(OAuthStateListener listener) {
    listeners.add(listener);
  }

  protected void doRemoveListener(OAuthStateListener listener) {
    listeners.remove(listener);
  }

  protected void onEachListener(Consumer<OAuthStateListener> action) {
    listeners.forEach(action);
  }
}
