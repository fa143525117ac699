package com.garletia.mule.runtime.gw.analytics;

import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.API_ID;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.APP;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anEmptyMap;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;

import apiplatform.standin.ApiPlatformStandIn;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;

/**
 * The analytics core extension as the container runs it, after the API deployment extension it depends on: without a
 * license entitled to api-gateway it registers nothing for an application; from just behind that check, an HTTP request
 * through the tracked API of a deployed application becomes an analytics event that the pollers post to the platform
 * (the stand-in on 127.0.0.1).
 */
public class AnalyticsCoreExtensionTestCase {

  /**
   * Must list every property setUp sets. They are JVM-wide, and tearDown clears only these.
   */
  private static final String[] PROPERTIES = {PlatformClientConfiguration.BASE_URI, PlatformClientConfiguration.CLIENT_ID,
      PlatformClientConfiguration.CLIENT_SECRET, GateKeeperConfiguration.GATEKEEPER, "anypoint.platform.metrics_enabled",
      "anypoint.platform.analytics_base_uri", "anypoint.platform.analytics_cache_file",
      "anypoint.platform.analytics_policy_violations_file", "anypoint.platform.analytics_push_freq", "mule.home"};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private ApiPlatformStandIn platform;
  private AnalyticsHost host;

  @Before
  public void setUp() throws Exception {
    // Built first, because the properties below need its base URI.
    platform = new ApiPlatformStandIn(0);
    // mule.home is the temporary folder, so whatever the extensions write there goes when the test
    // ends.
    System.setProperty("mule.home", folder.getRoot().getAbsolutePath());
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    System.setProperty(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
    System.setProperty(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
    System.setProperty(GateKeeperConfiguration.GATEKEEPER, "disabled");
    System.setProperty("anypoint.platform.metrics_enabled", "false");
    System.setProperty("anypoint.platform.analytics_base_uri", platform.baseUri());
    System.setProperty("anypoint.platform.analytics_cache_file", folder.getRoot() + "/events.db");
    System.setProperty("anypoint.platform.analytics_policy_violations_file", folder.getRoot() + "/violations.db");
    // A push frequency of 1 keeps the posting well inside await's 30 seconds.
    System.setProperty("anypoint.platform.analytics_push_freq", "1");
    // Built only now, because the host reads the properties when it is built.
    host = new AnalyticsHost();
  }

  @After
  public void tearDown() throws Exception {
    host.close();
    platform.close();
    for (String property : PROPERTIES) {
      System.clearProperty(property);
    }
  }

  @Test
  public void refusedWithoutTheApiGatewayLicense() throws Exception {
    // Runs only the license check. With no api-gateway license the extension stays unloaded and
    // registers no custom service.
    host.initialise();

    assertThat(host.extension.extensionLoaded(), is(false));
    DefaultCustomizationService customizationService = new DefaultCustomizationService();
    host.extension.onArtifactCreated(APP, customizationService);
    assertThat(customizationService.getCustomServices(), is(anEmptyMap()));
  }

  @Test
  public void requestThroughTrackedApiIsPostedToThePlatform() throws Exception {
    // Registered before initialise, so the deployment finds the API. legacyApiIdentifier 17 comes
    // back as apiId "17", and API_ID as apiVersionId.
    platform.registerApi(API_ID, "api-etag-1", "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\","
        + " \"environmentId\": \"env-1\", \"legacyApiIdentifier\": 17}, \"policies\": [], \"slas\": []}");
    host.initialise();
    host.deployBehindTheLicenseCheck();
    // An event is only made for a tracked API, so the request must wait until tracking info has
    // arrived.
    await(host::apiTracked);

    host.sendRequest("GET", "/orders", 200);

    List<String> posted = platform.posts(AnalyticsPollersManager.EVENTS_PATH);
    // The pollers post on their own schedule, so the post is awaited, not expected at once.
    await(() -> !posted.isEmpty());
    assertThat(posted.get(0), containsString("\"apiVersionId\":" + API_ID));
    assertThat(posted.get(0), containsString("\"apiId\":\"17\""));
    assertThat(posted.get(0), containsString("\"path\":\"/orders\""));
    assertThat(posted.get(0), containsString("\"statusCode\":200"));
  }

  /**
   * Checks every 50 ms for up to 30 s, then asserts once more, so a condition still false at the
   * deadline fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
      Thread.sleep(50);
    }
    assertThat("condition reached", condition.getAsBoolean());
  }
}
