package com.garletia.mule.runtime.gw.example;

import com.garletia.mule.runtime.gw.analytics.AnalyticsHost;
import com.garletia.mule.runtime.gw.analytics.AnalyticsPollersManager;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.file.Files;

/**
 * The analytics core extension as the container runs it, after the API deployment extension: says what the
 * api-gateway license check answers, then, from just behind it, deploys app "orders-app" with API 4242 (tracked by the
 * API platform stand-in on 127.0.0.1), sends one HTTP request through it and prints what the analytics pollers posted
 * to the platform.
 * <p>
 * Arguments: [method path statusCode], default GET /orders 200
 */
public class GatewayAnalyticsExtensionExample {

  public static void main(String[] args) throws Exception {
    String method = args.length > 2 ? args[0] : "GET";
    String path = args.length > 2 ? args[1] : "/orders";
    int statusCode = args.length > 2 ? Integer.parseInt(args[2]) : 200;
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      String folder = Files.createTempDirectory("analytics").toString();
      System.setProperty("mule.home", folder);
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      System.setProperty(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
      System.setProperty(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
      System.setProperty(GateKeeperConfiguration.GATEKEEPER, "disabled");
      System.setProperty("anypoint.platform.metrics_enabled", "false");
      System.setProperty("anypoint.platform.analytics_base_uri", platform.baseUri());
      System.setProperty("anypoint.platform.analytics_cache_file", folder + "/events.db");
      System.setProperty("anypoint.platform.analytics_policy_violations_file", folder + "/violations.db");
      System.setProperty("anypoint.platform.analytics_push_freq", "1");
      platform.registerApi(4242L, "api-etag-1", "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\","
          + " \"environmentId\": \"env-1\"}, \"policies\": [], \"slas\": []}");

      try (AnalyticsHost host = new AnalyticsHost()) {
        host.initialise();
        System.out.println("api-gateway license check passed: " + host.extension.extensionLoaded());
        host.deployBehindTheLicenseCheck();
        for (int i = 0; i < 300 && !host.apiTracked(); i++) {
          Thread.sleep(100);
        }
        System.out.println("API 4242 tracked: " + host.apiTracked());

        host.sendRequest(method, path, statusCode);
        for (int i = 0; i < 300 && platform.posts(AnalyticsPollersManager.EVENTS_PATH).isEmpty(); i++) {
          Thread.sleep(100);
        }
        System.out.println("Platform got at " + AnalyticsPollersManager.EVENTS_PATH + ": "
            + platform.posts(AnalyticsPollersManager.EVENTS_PATH));
      }
    }
  }
}
