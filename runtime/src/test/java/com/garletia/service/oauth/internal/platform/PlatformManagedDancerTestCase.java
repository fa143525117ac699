package com.garletia.service.oauth.internal.platform;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;

import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;
import apiplatform.standin.PlatformStandIn;
import com.garletia.service.example.ServiceLoading;
import com.garletia.service.oauth.internal.platform.config.DefaultPlatformManagedDancerConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.LifecycleException;
import org.mule.runtime.core.internal.el.SimpleExpressionLanguage;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.oauth.api.PlatformManagedConnectionDescriptor;
import org.mule.runtime.oauth.api.builder.ClientCredentialsLocation;
import org.mule.runtime.oauth.internal.DefaultOAuthService;
import org.mule.runtime.oauth.internal.config.ClientCredentialsConfig;

/**
 * The platform-managed OAuth dancer against a stand-in of the platform on 127.0.0.1.
 */
public class PlatformManagedDancerTestCase {

  private static final String ORG = "org-1";
  private static final String CONNECTION = "salesforce-prod";

  private PlatformStandIn platform;
  private HttpService httpService;
  private DefaultPlatformManagedDancer dancer;

  @Before
  public void setUp() throws Exception {
    // The token URL accepts only this client id and secret, sent as a Basic header, and serves
    // only connections under ORG, so config() must use the same three values.
    platform = new PlatformStandIn("client", "secret", ORG);
    // The descriptor URL answers this JSON verbatim; its id, displayName, uri and parameters are
    // what fetchesTheConnectionTokenAndDescriptor checks.
    platform.addConnection(CONNECTION, "{\"id\":\"c-42\",\"displayName\":\"Salesforce\",\"uri\":\"" + CONNECTION
        + "\",\"parameters\":{\"instanceUrl\":\"https://example.invalid\",\"sandbox\":false},\"owner\":\"ops\"}");
    httpService = ServiceLoading.load(HttpService.class, new SimpleSchedulerService());
  }

  @After
  public void tearDown() throws Exception {
    if (dancer != null) {
      dancer.stop();
    }
    platform.close();
  }

  @Test
  public void fetchesTheConnectionTokenAndDescriptor() throws Exception {
    dancer = startedDancer(CONNECTION);

    assertThat(dancer.accessToken().get(10, TimeUnit.SECONDS), is(CONNECTION + "-token-1"));
    PlatformManagedConnectionDescriptor descriptor = dancer.getConnectionDescriptor().get(10, TimeUnit.SECONDS);
    assertThat(descriptor.getId(), is("c-42"));
    assertThat(descriptor.getDisplayName(), is("Salesforce"));
    assertThat(descriptor.getUri(), is(CONNECTION));
    assertThat(descriptor.getParameters().get("instanceUrl"), is("https://example.invalid"));
    assertThat(platform.getRequests(), hasItem("POST " + PlatformStandIn.TOKEN_PATH));
  }

  @Test
  public void refreshSendsTheLastRevision() throws Exception {
    dancer = startedDancer(CONNECTION);

    dancer.refreshToken().get(10, TimeUnit.SECONDS);

    assertThat(dancer.getContext().getAccessToken(), is(CONNECTION + "-token-2"));
    assertThat(dancer.getContext().getTokenResponseParameters().get("scope"), is("read"));
    assertThat(dancer.getRevisionToken(), is("rev-2"));
    assertThat(platform.getRequests(),
               hasItem("POST /api/v1/organizations/" + ORG + "/connections/" + CONNECTION + "/token?rev=rev-1"));
  }

  @Test
  public void invalidatedContextFetchesAgain() throws Exception {
    dancer = startedDancer(CONNECTION);

    dancer.invalidateContext();

    assertThat(dancer.accessToken().get(10, TimeUnit.SECONDS), is(CONNECTION + "-token-1"));
    // 2 means one GET at start and one more after the invalidation; a cached context would leave
    // it at 1.
    assertThat(connectionCalls(), is(2L));
  }

  @Test
  public void expiredPlatformTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
    dancer = startedDancer(CONNECTION);
    // The platform token fetched at start now gets 401 "Token expired" from every connection URL.
    platform.expireIssuedTokens();

    PlatformManagedConnectionDescriptor descriptor = dancer.getConnectionDescriptor().get(10, TimeUnit.SECONDS);

    assertThat(descriptor.getId(), is("c-42"));
    List<String> tokenRequests = platform.getRequests().stream()
        .filter(r -> r.startsWith("POST " + PlatformStandIn.TOKEN_PATH)).collect(Collectors.toList());
    // Exactly 2: one at start and one after the 401. A retry loop that keeps fetching tokens would
    // make it more.
    assertThat(tokenRequests.size(), is(2));
  }

  @Test
  public void unknownConnectionFailsTheStartWithThePlatformMessage() throws Exception {
    // This dancer is not kept in the field, so tearDown never stops it; only its failed start is
    // exercised.
    DefaultPlatformManagedDancer unknown = new DefaultPlatformManagedDancer(config("no-such-connection"));
    try {
      unknown.start();
      fail("started without a token");
    } catch (LifecycleException e) {
      assertThat(e.getCause(), instanceOf(MuleRuntimeException.class));
      assertThat(e.getCause().getMessage(), containsString("Got status code 404"));
      assertThat(e.getCause().getMessage(), containsString("Message : Connection no-such-connection not found"));
    }
  }

  private long connectionCalls() {
    // Counts both connection token GETs and descriptor GETs; token refresh POSTs are left out.
    return platform.getRequests().stream().filter(r -> r.startsWith("GET /api/v1/")).count();
  }

  private DefaultPlatformManagedDancer startedDancer(String connectionUri) throws Exception {
    DefaultPlatformManagedDancer started = new DefaultPlatformManagedDancer(config(connectionUri));
    started.start();
    return started;
  }

  private DefaultPlatformManagedDancerConfig config(String connectionUri) {
    // Each config gets its own lock map, so dancers in different tests never share a lock.
    Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    HttpClient httpClient = httpService.getClientFactory().create(new HttpClientConfiguration.Builder().setName("ocs").build());
    httpClient.start();
    DefaultPlatformManagedDancerConfig config = new DefaultPlatformManagedDancerConfig();
    config.setName("platform-managed-" + connectionUri);
    config.setPlatformUrl(platform.getUrl());
    config.setTokenUrl(platform.getUrl() + PlatformStandIn.TOKEN_PATH);
    config.setCredentialConfig(new ClientCredentialsConfig("client", "secret", ClientCredentialsLocation.BASIC_AUTH_HEADER));
    config.setEncoding(StandardCharsets.UTF_8);
    config.setOrganizationId(ORG);
    config.setConnectionUri(connectionUri);
    config.setHttpClient(httpClient);
    config.setLockProvider(id -> locks.computeIfAbsent(id, k -> new ReentrantLock()));
    config.setTokensStore(new ConcurrentHashMap<>());
    config.setExpressionEvaluator(new SimpleExpressionLanguage());
    config.setOauthService(new DefaultOAuthService(httpService));
    return config;
  }
}
