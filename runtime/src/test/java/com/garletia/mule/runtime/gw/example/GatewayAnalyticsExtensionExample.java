package com.garletia.mule.runtime.gw.example;

import com.garletia.mule.runtime.gw.analytics.AnalyticsHost;
import com.garletia.mule.runtime.gw.analytics.AnalyticsPollersManager;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The analytics core extension as the container runs it, after the API deployment extension: says what the
 * api-gateway license check answers, then, from just behind it, deploys app "orders-app" with API 4242 (tracked by the
 * API platform stand-in on 127.0.0.1, which gives it a rate-limiting policy), sends one HTTP request through it (the
 * policy answers with the given status code: 429 means it rejected the request) and prints the response's headers and
 * what the analytics pollers and the metrics sender posted to the platform (the metrics go out every 60 seconds).
 * With mode "service_mesh" the event goes out as the response's X-MULE-REPORT header instead.
 * <p>
 * Arguments: [method path statusCode [classic|service_mesh]], default GET /orders 200 classic
 */
public class GatewayAnalyticsExtensionExample {

  private static final String METRICS_PATH = "/apigateway/ccs/v1/metrics";

  public static void main(String[] args) throws Exception {
    // Method, path and status come from the arguments only when at least three are given. With one
    // or two arguments, all three defaults apply.
    String method = args.length > 2 ? args[0] : "GET";
    String path = args.length > 2 ? args[1] : "/orders";
    int statusCode = args.length > 2 ? Integer.parseInt(args[2]) : 200;
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      // mule.home is a new temporary directory, so the events and violations files below start
      // empty on every run.
      String folder = Files.createTempDirectory("analytics").toString();
      System.setProperty("mule.home", folder);
      // The platform's base URI is read back from the running platform, not built from a fixed
      // port.
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      System.setProperty(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
      System.setProperty(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
      System.setProperty(GateKeeperConfiguration.GATEKEEPER, "disabled");
      System.setProperty("anypoint.platform.analytics_base_uri", platform.baseUri());
      System.setProperty("anypoint.platform.analytics_cache_file", folder + "/events.db");
      System.setProperty("anypoint.platform.analytics_policy_violations_file", folder + "/violations.db");
      // A push frequency of 1 makes events and violations reach the platform during the run.
      System.setProperty("anypoint.platform.analytics_push_freq", "1");
      System.setProperty("anypoint.platform.analytics_policy_violations_push_freq", "1");
      // A fourth argument picks the mode. With "service_mesh" the event comes back as the
      // response's X-MULE-REPORT header and is not posted.
      System.setProperty("anypoint.platform.analytics_mode", args.length > 3 ? args[3] : "classic");
      // The API's policy names this template by group, asset and version, so the two must match.
      platform.registerPolicyTemplate("org.example", "rate-limiting", "1.0.0", GatewayPoliciesExample.templateJar(),
                                      "id: rate-limiting\nconfiguration:\n  - propertyName: limit\n    type: int\n"
                                          .getBytes(StandardCharsets.UTF_8));
      platform.registerApi(4242L, "api-etag-1", "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\","
          + " \"environmentId\": \"env-1\", \"legacyApiIdentifier\": 17, \"assetId\": \"orders-api\", \"productVersion\": \"v1\"},"
          + " \"policies\": [{\"id\": \"1\", \"version\": \"1\", \"templateKey\": {\"groupId\": \"org.example\","
          + " \"assetId\": \"rate-limiting\", \"version\": \"1.0.0\"}, \"apis\": [{\"id\": 4242}], \"order\": 1,"
          + " \"configuration\": {\"limit\": 5}, \"online\": true}], \"slas\": []}");

      try (AnalyticsHost host = new AnalyticsHost()) {
        host.initialise();
        System.out.println("api-gateway license check passed: " + host.extension.extensionLoaded());
        host.deployBehindTheLicenseCheck();
        // await gives up after 30 seconds without failing, so the next line may print false or 0
        // rather than stop the run.
        GatewayDeploymentExample.await(() -> host.apiTracked() && host.policiesApplied() > 0);
        System.out.println("API 4242 tracked: " + host.apiTracked() + ", policies applied: " + host.policiesApplied());

        System.out.println("Response headers: " + host.sendRequest(method, path, statusCode).toListValuesMap());
        // Metrics go out every 60 seconds, so this waits up to 70 seconds for a post mentioning
        // policy_applied. After the deadline the loop just ends, and the prints below show
        // whatever arrived.
        long deadline = System.currentTimeMillis() + 70000;
        while (!platform.posts(METRICS_PATH).toString().contains("policy_applied") && System.currentTimeMillis() < deadline) {
          Thread.sleep(100);
        }
        // All three endpoints are printed, including the empty ones. Which of them got posts tells
        // the classic and service_mesh modes apart.
        for (String posts : new String[] {AnalyticsPollersManager.EVENTS_PATH, AnalyticsPollersManager.VIOLATIONS_PATH,
            METRICS_PATH}) {
          System.out.println("Platform got at " + posts + ": " + platform.posts(posts));
        }
      }
    }
  }
}
