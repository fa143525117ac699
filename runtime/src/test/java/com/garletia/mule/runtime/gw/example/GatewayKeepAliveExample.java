package com.garletia.mule.runtime.gw.example;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.GatewayKeepAlivePoller;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.contracts.DefaultClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.StandaloneApiContracts;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * Does the host's part for the keep-alive: starts the API platform stand-in on 127.0.0.1, tracks API 1 of a started
 * application with a policy applied, and runs the gateway's keep-alive poller every second; prints each keep-alive
 * the platform gets (the API's state, or nothing while it did not change). Halfway, the API's contracts change.
 *
 * Arguments: keep-alives to wait for (default 4)
 */
public class GatewayKeepAliveExample {

  public static void main(String[] args) throws Exception {
    int count = args.length > 0 ? Integer.parseInt(args[0]) : 4;
    ApiKey key = new ApiKey(1L);
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      platform.registerApi(1L, "api-etag-1", "{}");
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      System.setProperty(PlatformClientConfiguration.API_KEEP_ALIVE_FREQUENCY, "1");
      GatewayConfiguration configuration = new GatewayConfiguration();

      Flow flow = mock(Flow.class, RETURNS_DEEP_STUBS);
      when(flow.getMuleContext().isStarted()).thenReturn(true);
      Api api = new Api(key, new ApiImplementation(key, mock(Application.class), flow, false), new StandaloneApiContracts(key, emptyList()));
      api.updateTrackingInfo(new ApiTrackingInfo(1L, "orders", "group", "orders-api", "1.0.0", "org-1", "env-1", "http", null,
                                                 null, null, null, "orders-api", "1.0.0"));
      api.updateContractsTrackingInfo("contracts-1");
      ApiTrackingService tracking = mock(ApiTrackingService.class);
      when(tracking.getTrackedApis()).thenReturn(Collections.singletonList(api));
      when(tracking.getTrackedApisRequiringContracts()).thenReturn(Collections.singletonList(api));

      DefaultPolicyDeploymentTracker policies = new DefaultPolicyDeploymentTracker();
      PolicyDefinitionDeploymentStatus applied = new PolicyDefinitionDeploymentStatus(
          new PolicyDefinition("rate-limiting-1", "1.0.0", new PolicyTemplateKey("group", "rate-limiting", "1.0.0"), key,
                               emptyList(), 1, new PolicyConfiguration(emptyMap())));
      policies.policyDeployed(key, new PolicyDeploymentStatus(applied, Optional.of(applied)));

      GatewayKeepAlivePoller poller = new GatewayKeepAlivePoller(
          configuration, tracking, policies,
          new ApiPlatformSessionFactory(new ApiPlatformClient(configuration.platformClient()), new DefaultClientFactory()),
          BackoffScheduler::new, new BackoffConfigurationSupplier());
      poller.schedule();
      List<String> received = platform.keepAlives(1L);
      for (int i = 0; i < count; i++) {
        while (received.size() <= i) {
          Thread.sleep(50);
        }
        System.out.println("keep-alive " + (i + 1) + ": " + (received.get(i).isEmpty() ? "(unchanged)" : received.get(i)));
        if (i == count / 2 - 1) {
          api.updateContractsTrackingInfo("contracts-2");
        }
      }
      poller.shutdown();
    }
  }
}
