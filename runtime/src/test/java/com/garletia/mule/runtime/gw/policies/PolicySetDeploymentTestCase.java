package com.garletia.mule.runtime.gw.policies;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.deployment.DefaultPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.factory.DefaultPolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyConfigurationSanitizer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.service.DefaultMultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultTransactionalPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.provider.FileSystemPolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.provider.GatewayPolicyTemplateDescriptorFactory;
import com.garletia.mule.runtime.gw.policies.template.resolver.HandlebarsPolicyTemplateResolver;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;

import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.Host;
import com.garletia.mule.runtime.gw.example.GatewayPoliciesExample;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.core.api.policy.PolicyParametrization;

/**
 * A policy set for an API is applied to the API's application: the template is fetched from the platform (the
 * stand-in on 127.0.0.1), stored, resolved with the policy's configuration and added to the application's policy
 * manager; a set without the policy removes it again.
 */
public class PolicySetDeploymentTestCase {

  private static final ApiKey API = new ApiKey(10L);
  private static final PolicyTemplateKey TEMPLATE = new PolicyTemplateKey("org.example", "rate-limiting", "1.0.0");

  @Rule
  public TemporaryFolder muleHome = new TemporaryFolder();

  private final Host host = new Host();
  private Map<String, PolicyParametrization> applied;
  private ApiPlatformStandIn platform;
  private BackoffRunnableRetrierFactory retriers;
  private DefaultPolicySetDeploymentService service;

  @Before
  public void setUp() throws Exception {
    // mule.home points at a fresh temporary folder for each test, so store files written under it
    // cannot leak between runs. tearDown clears the property again.
    System.setProperty("mule.home", muleHome.getRoot().getAbsolutePath());
    platform = new ApiPlatformStandIn(0);
    // The base URI is taken from the running platform object and set before the client
    // configuration below is built. The assertion on platform.requests() shows the template fetch
    // reached it.
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    // The descriptor declares a single int property, limit. The definition in the test sets it to
    // 5, and the rendered config is checked for that value.
    platform.registerPolicyTemplate(TEMPLATE.getGroupId(), TEMPLATE.getAssetId(), TEMPLATE.getVersion(), GatewayPoliciesExample.templateJar(),
                                    ("id: rate-limiting\nname: Rate limiting\ncategory: Quality of service\n"
                                        + "configuration:\n  - propertyName: limit\n    type: int\n").getBytes(StandardCharsets.UTF_8));

    GatewayConfiguration configuration = new GatewayConfiguration();
    DefaultPolicyStore policyStore = new DefaultPolicyStore(new EncryptedPropertiesSerializer());
    DefaultPolicyDeploymentTracker tracker = new DefaultPolicyDeploymentTracker();
    FileSystemPolicyTemplateProvider templateProvider =
        new FileSystemPolicyTemplateProvider(new ApiPlatformClient(configuration.platformClient()),
                                             new GatewayPolicyTemplateDescriptorFactory(), new PolicyTemplateStore());
    DefaultPolicyFactory policyFactory =
        new DefaultPolicyFactory(new HandlebarsPolicyTemplateResolver(), templateProvider, new PolicyConfigurationSanitizer(true));
    DefaultPolicyDeployer deployer =
        new DefaultPolicyDeployer(policyStore, new PolicyNotificationListenerSuppliers(), new PolicyParametrizationFactory());
    DefaultApiService apiService = new DefaultApiService(host);
    // The listener is added before the deploy below, so the API service sees the application for
    // API.
    host.addDeploymentListener(apiService);
    // This is the application's live policy map. It is read again after each policiesForApi call,
    // and the test polls it instead of reading it once.
    applied = host.deploy("orders-api", API).getPolicies();
    retriers = new BackoffRunnableRetrierFactory(configuration);
    // The same tracker and policyStore instances go to the multiplexing, transactional and set
    // services, so all three see one deployment state.
    service = new DefaultPolicySetDeploymentService(retriers.policySetDeploymentServiceRetrier(),
                                                    new DefaultMultiplexingPolicyDeploymentService(apiService, tracker,
                                                                                                   new DefaultTransactionalPolicyDeploymentService(tracker,
                                                                                                                                                   policyStore,
                                                                                                                                                   policyFactory,
                                                                                                                                                   deployer)),
                                                    tracker, policyStore, new PolicyTemplateStore(), apiService, new ReentrantLock());
  }

  @After
  public void tearDown() {
    // The retriers are disposed before the platform closes and the system properties are cleared.
    retriers.dispose();
    platform.close();
    System.clearProperty(PlatformClientConfiguration.BASE_URI);
    System.clearProperty("mule.home");
  }

  @Test
  public void policySetAppliedAndRemoved() throws Exception {
    // The definition has id "42" and matches GET on /orders/.* with order 1. It configures limit
    // as 5, which the descriptor declares as an int.
    PolicyDefinition definition = new PolicyDefinition("42", "1", TEMPLATE, API, singletonList(new HttpResourcePointcut("/orders/.*", "GET")),
                                                        1, new PolicyConfiguration(Map.of("limit", 5)));

    service.policiesForApi(API, new PolicySet(singletonList(definition), PolicySet.PolicySetOrigin.PLATFORM));

    // A template built for Mule 4.1.0 keeps the legacy parametrization id: policy name and flow.
    PolicyParametrization parametrization = await(() -> applied.get("rate-limiting-42-main"));
    // The resolved template writes the configured value as an attribute, limit="5".
    assertThat(new String(Files.readAllBytes(parametrization.getConfig().toPath()), StandardCharsets.UTF_8),
               containsString("limit=\"5\""));
    // The template is fetched from the platform by its group, asset and version path.
    assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/policy-templates/org.example/rate-limiting/1.0.0"));

    // A set without the policy must remove it from the application again.
    service.policiesForApi(API, new PolicySet(emptyList(), PolicySet.PolicySetOrigin.PLATFORM));

    // await treats null as "not yet", so TRUE is returned only once the map is empty.
    await(() -> applied.isEmpty() ? Boolean.TRUE : null);
    assertThat(applied.keySet(), is(empty()));
  }

  /**
   * Polls value every 50 ms until it returns non-null or 20 s pass, which is about 400 tries at
   * most. System.nanoTime is used for the deadline because it is unaffected by wall-clock changes.
   * It fails the test if the value is still null at the deadline.
   */
  private static <T> T await(Supplier<T> value) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    T result;
    while ((result = value.get()) == null && System.nanoTime() < deadline) {
      Thread.sleep(50);
    }
    // This uses the assertThat(reason, boolean) form, so the failure message is "condition
    // reached".
    assertThat("condition reached", result != null);
    return result;
  }
}
