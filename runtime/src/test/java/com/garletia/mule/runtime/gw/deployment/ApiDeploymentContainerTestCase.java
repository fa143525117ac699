package com.garletia.mule.runtime.gw.deployment;

import static com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.await;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import com.garletia.mule.runtime.MuleContainerBootstrapStartTestCase;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample;

import apiplatform.standin.ApiPlatformStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start in the code's testing mode as the README runs it (a child JVM on bin/mule's class path),
 * connected to the API platform stand-in on 127.0.0.1: an application of $MULE_BASE/apps declaring API 1 for its flow
 * gets the API tracked, its policy applied and its keep-alives posted. SIGTERM stops the program (exit status 143)
 * after undeploying the application: the API is blocked with the gatekeeper policy (its template fetched from the
 * platform) and its policy un-applied, with no error or warning logged.
 */
public class ApiDeploymentContainerTestCase {

  @TempDir
  Path muleBase;

  @Test
  public void appDeclaringAnApiIsTrackedWithItsPolicyKeptAliveAndBlockedOnSigterm() throws Exception {
    // try-with-resources keeps the platform up until the child process has been stopped and
    // checked.
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      GatewayDeploymentExample.registerApi(platform);
      Files.createDirectories(muleBase.resolve("conf"));
      Files.createDirectories(muleBase.resolve("apps"));
      // api.main=1 ties the main flow to API 1, the API registered on the platform just above.
      Files.writeString(muleBase.resolve("apps/orders-api.properties"), "flow.main=set-payload:'hello'\napi.main=1");
      Path output = muleBase.resolve("out.txt");
      // A keep-alive frequency of 1 makes the first keep-alive arrive while await() is still
      // waiting.
      Process process = MuleContainerBootstrapStartTestCase.processBuilder(muleBase, List.of("-Dmule.testingMode=true",
          "-D" + PlatformClientConfiguration.BASE_URI + "=" + platform.baseUri(),
          "-D" + PlatformClientConfiguration.CLIENT_ID + "=runtime-client",
          "-D" + PlatformClientConfiguration.CLIENT_SECRET + "=runtime-secret",
          "-D" + PlatformClientConfiguration.API_KEEP_ALIVE_FREQUENCY + "=1")).redirectOutput(output.toFile()).start();
      // Output length before the stop, so the shutdown assertions read only what was logged after
      // SIGTERM.
      int stopFrom;
      try {
        await(() -> read(output).contains("Applied policy rate-limiting-10") && !platform.keepAlives(1L).isEmpty());
        assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/apis/1"));
        assertThat(read(output), containsString("Applied policy rate-limiting-10 version 1.0.0 to API"));
        assertThat(platform.keepAlives(1L).get(0).contains("\"policyId\":\"10\""), is(true));
        stopFrom = read(output).length();
      } finally {
        // On POSIX platforms destroy() sends SIGTERM. A JVM ended by that signal exits with 128 +
        // 15 = 143.
        process.destroy();
        // Bounded to 30 s. If the process is still running, exitValue() below throws instead of
        // returning 143.
        process.waitFor(30, TimeUnit.SECONDS);
      }

      String stop = read(output).substring(stopFrom);
      assertThat(stop, process.exitValue(), is(143));
      // The gatekeeper template is fetched only while blocking the API on shutdown.
      assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/policy-templates/com.garletia.anypoint/"
          + "mule-gatekeeper-policy-template/4.9.0"));
      assertThat(stop, containsString("API 1 is blocked (unavailable)."));
      assertThat(stop, containsString("Policy rate-limiting-10 un-applied"));
      assertThat(stop, not(containsString("] ERROR ")));
      assertThat(stop, not(containsString("] WARN ")));
      assertThat(stop, containsString("Mule container stopped"));
    }
  }

  /**
   * Reads the whole file again on each call, so await() sees output as it grows. The IOException
   * is wrapped so the method can be used inside a lambda.
   */
  private static String read(Path output) {
    try {
      return Files.readString(output);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
