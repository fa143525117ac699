package com.garletia.service.example;

import static java.util.concurrent.TimeUnit.SECONDS;

import apiplatform.standin.PlatformStandIn;
import com.garletia.service.oauth.internal.platform.DefaultPlatformManagedDancer;
import com.garletia.service.oauth.internal.platform.config.DefaultPlatformManagedDancerConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.core.internal.el.SimpleExpressionLanguage;
import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.oauth.api.PlatformManagedConnectionDescriptor;
import org.mule.runtime.oauth.api.builder.ClientCredentialsLocation;
import org.mule.runtime.oauth.internal.DefaultOAuthService;
import org.mule.runtime.oauth.internal.config.ClientCredentialsConfig;

/**
 * Builds a platform-managed OAuth dancer for a connection, as the runtime does for a connector configured with it, and
 * runs it against the platform stand-in started on 127.0.0.1: it gets the connection's token and descriptor, refreshes
 * the token, and lets the platform token expire so the next call refreshes it once.
 *
 * <pre>PlatformOAuthExample [connection uri]</pre>
 */
public class PlatformOAuthExample {

  public static void main(String[] args) throws Exception {
    String connectionUri = args.length > 0 ? args[0] : "salesforce-prod";
    try (PlatformStandIn platform = new PlatformStandIn("example-client", "example-secret", "org-1")) {
      platform.addConnection("salesforce-prod", "{\"id\":\"c-42\",\"displayName\":\"Salesforce\",\"uri\":\"salesforce-prod\","
          + "\"parameters\":{\"instanceUrl\":\"https://example.invalid\"}}");
      HttpService httpService = ServiceLoading.load(HttpService.class, new SimpleSchedulerService());
      HttpClient httpClient = httpService.getClientFactory().create(new HttpClientConfiguration.Builder().setName("ocs").build());
      httpClient.start();

      // computeIfAbsent gives every caller with the same id the same lock; locks are created on
      // first use and never removed.
      Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
      DefaultPlatformManagedDancerConfig config = new DefaultPlatformManagedDancerConfig();
      config.setName("platform-managed-" + connectionUri);
      config.setPlatformUrl(platform.getUrl());
      config.setTokenUrl(platform.getUrl() + PlatformStandIn.TOKEN_PATH);
      config.setCredentialConfig(new ClientCredentialsConfig("example-client", "example-secret",
                                                             ClientCredentialsLocation.BASIC_AUTH_HEADER));
      config.setEncoding(StandardCharsets.UTF_8);
      config.setOrganizationId("org-1");
      config.setConnectionUri(connectionUri);
      config.setHttpClient(httpClient);
      config.setLockProvider(id -> locks.computeIfAbsent(id, k -> new ReentrantLock()));
      // Tokens are kept in memory only and are gone when the example exits.
      config.setTokensStore(new ConcurrentHashMap<>());
      config.setExpressionEvaluator(new SimpleExpressionLanguage());
      config.setOauthService(new DefaultOAuthService(httpService));

      DefaultPlatformManagedDancer dancer = new DefaultPlatformManagedDancer(config);
      try {
        dancer.start();
        System.out.println("access token: " + dancer.accessToken().get(10, SECONDS));
        PlatformManagedConnectionDescriptor descriptor = dancer.getConnectionDescriptor().get(10, SECONDS);
        System.out.println("descriptor: id=" + descriptor.getId() + " displayName=" + descriptor.getDisplayName() + " uri="
            + descriptor.getUri() + " parameters=" + descriptor.getParameters());
        dancer.refreshToken().get(10, SECONDS);
        System.out.println("refreshed access token: " + dancer.getContext().getAccessToken());
        // After this the held token is expired on the platform, so the next descriptor call has to
        // refresh it once, and that refresh appears in the request list.
        platform.expireIssuedTokens();
        dancer.getConnectionDescriptor().get(10, SECONDS);
        System.out.println("platform requests: ");
        platform.getRequests().forEach(request -> System.out.println("  " + request));
      } catch (Exception e) {
        // The futures wrap failures, so the cause's message is printed when there is one.
        System.out.println("failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
      } finally {
        dancer.stop();
      }
    }
  }
}
