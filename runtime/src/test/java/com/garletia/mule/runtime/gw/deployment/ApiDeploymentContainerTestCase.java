package com.garletia.mule.runtime.gw.deployment;

import static com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.await;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import apiplatform.standin.ApiPlatformStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mule.runtime.module.boot.internal.MuleContainer;
import org.mule.runtime.module.deployment.internal.DefaultApplication;

/**
 * The program's start in the code's testing mode, connected to the API platform stand-in on 127.0.0.1: an application
 * of $MULE_BASE/apps declaring API 1 for its flow gets the API tracked, its policy applied and its keep-alives posted.
 */
@RestoreSystemProperties
public class ApiDeploymentContainerTestCase {

  @TempDir
  File muleBase;

  @Test
  public void appDeclaringAnApiIsTrackedWithItsPolicyAndKeptAlive() throws Exception {
    MuleContainer container = new MuleContainer(muleBase, muleBase);
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      GatewayDeploymentExample.registerApi(platform);
      System.setProperty("mule.testingMode", "true");
      System.setProperty("mule.home", muleBase.getAbsolutePath());
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      System.setProperty(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
      System.setProperty(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
      System.setProperty(PlatformClientConfiguration.API_KEEP_ALIVE_FREQUENCY, "1");
      Files.createDirectories(new File(muleBase, "apps").toPath());
      Files.writeString(new File(muleBase, "apps/orders-api.properties").toPath(), "flow.main=set-payload:'hello'\napi.main=1");
      container.start();
      DefaultApplication application = (DefaultApplication) container.getDeploymentService().findApplication("orders-api");

      await(() -> !application.getPolicies().isEmpty() && !platform.keepAlives(1L).isEmpty());
      assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/apis/1"));
      assertThat(application.getPolicies().keySet(), hasItem("rate-limiting-10-main"));
      assertThat(platform.keepAlives(1L).get(0).contains("\"policyId\":\"10\""), is(true));
    } finally {
      container.stop();
      new MapDBContractRepository().dispose();
    }
  }
}
