// Stand-in for the runtime host's settings every OAuth dancer has: called members only.
package org.mule.runtime.oauth.internal.config;

import java.nio.charset.Charset;
import java.util.Map;

import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;

public class OAuthDancerConfig {

  private String name;
  private String tokenUrl;
  private ClientCredentialsConfig credentialConfig;
  private Charset encoding;
  private HttpClient httpClient;
  private LockFactory lockProvider;
  private Map<String, ResourceOwnerOAuthContext> tokensStore;
  private MuleExpressionLanguage expressionEvaluator;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public void setTokenUrl(String tokenUrl) {
    this.tokenUrl = tokenUrl;
  }

  public ClientCredentialsConfig getCredentialConfig() {
    return credentialConfig;
  }

  public void setCredentialConfig(ClientCredentialsConfig credentialConfig) {
    this.credentialConfig = credentialConfig;
  }

  public Charset getEncoding() {
    return encoding;
  }

  public void setEncoding(Charset encoding) {
    this.encoding = encoding;
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  public void setHttpClient(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  public LockFactory getLockProvider() {
    return lockProvider;
  }

  public void setLockProvider(LockFactory lockProvider) {
    this.lockProvider = lockProvider;
  }

  public Map<String, ResourceOwnerOAuthContext> getTokensStore() {
    return tokensStore;
  }

  public void setTokensStore(Map<String, ResourceOwnerOAuthContext> tokensStore) {
    this.tokensStore = tokensStore;
  }

  public MuleExpressionLanguage getExpressionEvaluator() {
    return expressionEvaluator;
  }

  public void setExpressionEvaluator(MuleExpressionLanguage expressionEvaluator) {
    this.expressionEvaluator = expressionEvaluator;
  }
}
