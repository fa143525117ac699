package com.garletia.mule.runtime.gw.example;

import java.util.List;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * Runs the API platform stand-in on 127.0.0.1 with API 1 registered as {@link GatewayDeploymentExample#registerApi}
 * does (a rate-limiting policy, an SLA, client "client-1", the gatekeeper's template) for a runtime started by
 * bin/mule, and prints every request it gets and every keep-alive of API 1, until stopped.
 *
 * Arguments: port (default 18081)
 */
public class ApiPlatformStandInRunner {

  public static void main(String[] args) throws Exception {
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18081)) {
      GatewayDeploymentExample.registerApi(platform);
      System.out.println("API platform stand-in listening on " + platform.baseUri() + " with API 1");
      int requests = 0;
      int keepAlives = 0;
      // Loops until the process is stopped, so the try-with-resources close runs only if something
      // throws.
      while (true) {
        List<String> seen = platform.requests();
        // The counters hold how many entries were already printed, so each pass prints only those
        // added since the last one.
        for (; requests < seen.size(); requests++) {
          System.out.println("request: " + seen.get(requests));
        }
        List<String> sent = platform.keepAlives(1L);
        for (; keepAlives < sent.size(); keepAlives++) {
          // An empty keep-alive is printed as unchanged, the same reading the deployment example
          // gives it.
          System.out.println("keep-alive of API 1: " + (sent.get(keepAlives).isEmpty() ? "(no body: unchanged)" : sent.get(keepAlives)));
        }
        Thread.sleep(200);
      }
    }
  }
}
