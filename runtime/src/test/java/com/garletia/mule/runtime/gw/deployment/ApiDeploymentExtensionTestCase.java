package com.garletia.mule.runtime.gw.deployment;

import static com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.validates;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.GatewaySecurityConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample;
import com.garletia.mule.runtime.gw.example.GatewayPoliciesExample;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.Host;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;

/**
 * The API deployment core extension as the container runs it: without a license entitled to api-gateway it stays
 * unloaded; from just behind that check, an application deployed with API autodiscovery gets its API tracked with the
 * platform (the stand-in on 127.0.0.1), the API's policies applied and its contracts fetched, and once the platform
 * no longer knows the API (404) it is untracked and its policies removed.
 */
public class ApiDeploymentExtensionTestCase {

  private static final ApiKey API = new ApiKey(1L);
  /**
   * Every system property that setUp or a test sets must be listed here, or tearDown leaves it set
   * for later tests; the encryption key is set by only one test.
   */
  private static final String[] PROPERTIES = {PlatformClientConfiguration.BASE_URI, PlatformClientConfiguration.CLIENT_ID,
      PlatformClientConfiguration.CLIENT_SECRET, PlatformClientConfiguration.APIS_POLL_FREQUENCY,
      PlatformClientConfiguration.CLIENTS_POLL_FREQUENCY, GateKeeperConfiguration.GATEKEEPER,
      OnApiDeletedConfiguration.ON_API_DELETED, GatewaySecurityConfiguration.ENCRYPTION_KEY, "anypoint.platform.metrics_enabled", "anypoint.platform.clients_fetch_mode",
      "mule.home"};

  @Rule
  public TemporaryFolder muleHome = new TemporaryFolder();

  private final Host host = new Host();
  private ApiPlatformStandIn platform;
  private ContractService contractService;
  private ApiDeploymentCoreExtension extension;

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    System.setProperty("mule.home", muleHome.getRoot().getAbsolutePath());
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    System.setProperty(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
    System.setProperty(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
    // A poll frequency of 1 keeps both pollers running often enough for the awaits below to see
    // tracking, contracts and untracking.
    System.setProperty(PlatformClientConfiguration.APIS_POLL_FREQUENCY, "1");
    System.setProperty(PlatformClientConfiguration.CLIENTS_POLL_FREQUENCY, "1");
    System.setProperty(GateKeeperConfiguration.GATEKEEPER, "disabled");
    System.setProperty(OnApiDeletedConfiguration.ON_API_DELETED, "BLOCK_API");
    System.setProperty("anypoint.platform.metrics_enabled", "false");
    System.setProperty("anypoint.platform.clients_fetch_mode", "fallback");
    // The extension is built on this same contract service, so the test can call track on it
    // directly.
    contractService = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
    extension = GatewayDeploymentExample.extension(host, contractService);
  }

  @After
  public void tearDown() throws Exception {
    extension.stop();
    extension.dispose();
    platform.close();
    new MapDBContractRepository().dispose();
    // Clearing every listed property lets the next test start from only what its own setUp sets.
    for (String property : PROPERTIES) {
      System.clearProperty(property);
    }
  }

  @Test
  public void refusedWithoutTheApiGatewayLicense() throws Exception {
    // With only initialise, the license check keeps the extension from loading.
    extension.initialise();

    assertThat(extension.extensionLoaded(), is(false));
    assertThat(extension.getApiService(), is(nullValue()));
    DefaultCustomizationService customizationService = new DefaultCustomizationService();
    extension.onArtifactCreated("orders-api", customizationService);
    // only the health check holder, which reports ready: no gateway initialisation for the application
    assertThat(customizationService.getCustomServices().keySet(), contains("agw-healthcheck-holder"));
  }

  @Test
  public void deployedApiIsTrackedItsPoliciesAndContractsFetchedAndUntrackedOn404() throws Exception {
    GatewayDeploymentExample.registerApi(platform);
    extension.initialise();
    // Initialise alone still leaves the extension unloaded, even with the API registered; the two
    // calls below take the place of what the license check would start.
    assertThat(extension.extensionLoaded(), is(false));
    // From just behind the license check: the extension's own initialisation, then what the first application with
    // API autodiscovery starts (the "api-deployment-initialization" service of its registry).
    extension.initialiseCoreExtension();
    extension.finishLazyInitialization();

    Map<String, PolicyParametrization> applied = host.deploy("orders-api", API).getPolicies();

    Api api = extension.getApiService().get(API).get();
    // Tracking happens on the APIs poller, not in deploy, so the test has to wait for it.
    await(() -> api.getTrackingInfo().isTracked());
    assertThat(api.getTrackingInfo().getInstanceName(), is("orders"));
    assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/apis/1"));
    // The policies map is filled after deployment returns, so it is awaited before its keys are
    // checked.
    await(() -> !applied.isEmpty());
    assertThat(applied.keySet(), contains("rate-limiting-10-main"));

    // a contract-enforcing policy asks for the API's contracts: they are fetched from the platform
    contractService.track(API, "client-id-enforcement");
    await(() -> validates(api, "client-1", "s3cret"));
    assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/organizations/org-1/environments/env-1/apis/1/clients"));

    // the APIs poller finds the API gone from the platform
    platform.unregisterApi(1L);
    await(() -> !api.getTrackingInfo().isTracked());
    await(applied::isEmpty);
  }

  @Test
  public void withAnEncryptionKeyAPolicysTextConfigurationReachesTheTemplateAsASecureReference() throws Exception {
    // Set before initialise so the extension reads the key; tearDown clears it with the other
    // properties.
    System.setProperty(GatewaySecurityConfiguration.ENCRYPTION_KEY, "secret-key");
    // The descriptor marks limit as a sensitive string, which is what turns its value into a
    // secure reference.
    platform.registerPolicyTemplate("org.example", "rate-limiting", "1.0.0", GatewayPoliciesExample.templateJar(),
                                    "id: rate-limiting\nconfiguration:\n  - propertyName: limit\n    type: string\n    sensitive: true\n"
                                        .getBytes(StandardCharsets.UTF_8));
    platform.registerApi(1L, "api-etag-1",
                         "{\"trackingInfo\": {\"instanceName\": \"orders\"}, \"policies\": [{\"id\": \"10\", \"version\": \"1\","
                             + " \"templateKey\": {\"groupId\": \"org.example\", \"assetId\": \"rate-limiting\", \"version\": \"1.0.0\"},"
                             + " \"apis\": [{\"id\": 1}], \"order\": 1, \"configuration\": {\"limit\": \"5\"}, \"online\": true}]}");
    extension.initialise();
    extension.initialiseCoreExtension();
    extension.finishLazyInitialization();

    Map<String, PolicyParametrization> applied = host.deploy("orders-api", API).getPolicies();

    await(() -> !applied.isEmpty());
    String policy = new String(Files.readAllBytes(applied.get("rate-limiting-10-main").getConfig().toPath()),
                               StandardCharsets.UTF_8);
    // The configured value 5 must not reach the template; only the secure placeholder for limit
    // does.
    assertThat(policy, containsString("limit=\"${secure::limit}\""));
  }

  /**
   * The condition is checked again after the wait, so a condition that never became true fails the
   * test here.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    GatewayDeploymentExample.await(condition);
    assertThat("condition reached", condition.getAsBoolean());
  }
}
