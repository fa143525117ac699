package com.garletia.mule.runtime.gw.deployment;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.mock;

import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.autodiscovery.ByIdAutodiscovery;
import com.garletia.mule.runtime.gw.example.GatewayPoliciesExample;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.deployment.model.api.domain.Domain;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;

/**
 * The API deployment core extension as the container runs it: without a license entitled to api-gateway it stays
 * unloaded; from just behind that check, an application deployed with API autodiscovery gets its API tracked with the
 * platform (the stand-in on 127.0.0.1), the API's policies applied and its contracts fetched, and an API the platform
 * no longer knows (404) untracked and its policies removed.
 */
public class ApiDeploymentExtensionTestCase {

  private static final ApiKey API = new ApiKey(1L);
  private static final String[] PROPERTIES = {PlatformClientConfiguration.BASE_URI, PlatformClientConfiguration.CLIENT_ID,
      PlatformClientConfiguration.CLIENT_SECRET, PlatformClientConfiguration.APIS_POLL_FREQUENCY,
      PlatformClientConfiguration.CLIENTS_POLL_FREQUENCY, GateKeeperConfiguration.GATEKEEPER,
      OnApiDeletedConfiguration.ON_API_DELETED, "anypoint.platform.metrics_enabled", "anypoint.platform.clients_fetch_mode",
      "mule.home"};

  @Rule
  public TemporaryFolder muleHome = new TemporaryFolder();

  private final Map<String, PolicyParametrization> applied = new ConcurrentHashMap<>();
  private final HostDeploymentService deploymentService = new HostDeploymentService();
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
    System.setProperty(PlatformClientConfiguration.APIS_POLL_FREQUENCY, "1");
    System.setProperty(PlatformClientConfiguration.CLIENTS_POLL_FREQUENCY, "1");
    System.setProperty(GateKeeperConfiguration.GATEKEEPER, "disabled");
    System.setProperty(OnApiDeletedConfiguration.ON_API_DELETED, "BLOCK_API");
    System.setProperty("anypoint.platform.metrics_enabled", "false");
    System.setProperty("anypoint.platform.clients_fetch_mode", "fallback");

    contractService = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
    // What the container does: the container class loader, the cluster extension (no cluster manager: standalone)
    // and the injected services.
    extension = new ApiDeploymentCoreExtension();
    ClassLoader classLoader = getClass().getClassLoader();
    extension.setContainerClassLoader(() -> classLoader);
    extension.setClusterCoreExtension(mock(ClusterCoreExtension.class));
    new ContainerInjector().withDeploymentService(deploymentService).withContractService(contractService).build()
        .inject(extension);
  }

  @After
  public void tearDown() throws Exception {
    extension.stop();
    extension.dispose();
    platform.close();
    new MapDBContractRepository().dispose();
    for (String property : PROPERTIES) {
      System.clearProperty(property);
    }
  }

  @Test
  public void refusedWithoutTheApiGatewayLicense() throws Exception {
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
    platform.registerPolicyTemplate("org.example", "rate-limiting", "1.0.0", GatewayPoliciesExample.templateJar(),
                                    "id: rate-limiting\nconfiguration:\n  - propertyName: limit\n    type: int\n"
                                        .getBytes(StandardCharsets.UTF_8));
    platform.registerApi(1L, "api-etag-1",
                         "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\", \"environmentId\": \"env-1\"},"
                             + " \"policies\": [{\"id\": \"10\", \"version\": \"1\", \"templateKey\": {\"groupId\": \"org.example\","
                             + " \"assetId\": \"rate-limiting\", \"version\": \"1.0.0\"}, \"apis\": [{\"id\": 1}], \"order\": 1,"
                             + " \"configuration\": {\"limit\": 5}, \"online\": true}],"
                             + " \"slas\": [{\"id\": 7, \"tiers\": [{\"maximumRequests\": 10, \"periodInMilliseconds\": 1000}]}]}");
    platform.registerApiClients("org-1", "env-1", 1L, "clients-etag-1",
                                "[{\"id\": \"client-1\", \"secret\": \"s3cret\", \"name\": \"Orders app\", \"slaTierId\": \"7\"}]");

    extension.initialise();
    assertThat(extension.extensionLoaded(), is(false));
    // From just behind the license check: the extension's own initialisation, then what the first application with
    // API autodiscovery starts (the "api-deployment-initialization" service of its registry).
    extension.initialiseCoreExtension();
    extension.finishLazyInitialization();

    deploymentService.deploy("orders-api", API);

    Api api = extension.getApiService().get(API).get();
    await(() -> api.getTrackingInfo().isTracked());
    assertThat(api.getTrackingInfo().getInstanceName(), is("orders"));
    assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/apis/1"));
    await(() -> !applied.isEmpty());
    assertThat(applied.values().iterator().next().getId(), is("rate-limiting-10-main"));

    // a contract-enforcing policy asks for the API's contracts: the clients poller fetches them
    contractService.track(API, "client-id-enforcement");
    await(() -> validates(api, "client-1", "s3cret"));
    assertThat(platform.requests(), hasItem("GET /apigateway/ccs/v1/organizations/org-1/environments/env-1/apis/1/clients"));

    // the APIs poller finds the API gone from the platform
    platform.unregisterApi(1L);
    await(() -> !api.getTrackingInfo().isTracked());
    await(applied::isEmpty);
  }

  private static boolean validates(Api api, String clientId, String secret) {
    try {
      return api.getContracts().validate(clientId, secret).id().equals(clientId);
    } catch (Exception e) {
      return false;
    }
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
      Thread.sleep(50);
    }
    assertThat("condition reached", condition.getAsBoolean());
  }

  private static class ContainerInjector extends ContainerInjectorBuilder<ContainerInjector> {

    ContainerInjector withContractService(ContractService contractService) {
      registerObject(ContractService.class.getName(), contractService);
      return this;
    }

    @Override
    protected ContainerInjector getThis() {
      return this;
    }
  }

  /**
   * The host's part: deploys an application whose registry holds the flow "main" and an autodiscovery of the given
   * API on it, telling the deployment listeners each step in the host's order.
   */
  private class HostDeploymentService implements DeploymentService {

    private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Application> applications = new CopyOnWriteArrayList<>();

    void deploy(String appName, ApiKey apiKey) {
      SimpleRegistry registry = new SimpleRegistry();
      registry.registerObject("main", flow());
      ByIdAutodiscovery autodiscovery = new ByIdAutodiscovery();
      autodiscovery.setId(apiKey.id());
      autodiscovery.setFlowRef("main");
      registry.registerObject("autodiscovery", autodiscovery);
      applications.add(application(appName, registry));

      listeners.forEach(listener -> listener.onDeploymentStart(appName));
      listeners.forEach(listener -> listener.onArtifactCreated(appName, new DefaultCustomizationService()));
      listeners.forEach(listener -> listener.onArtifactInitialised(appName, registry));
      listeners.forEach(listener -> listener.onDeploymentSuccess(appName));
    }

    @Override
    public List<Application> getApplications() {
      return applications;
    }

    @Override
    public void addDeploymentListener(DeploymentListener listener) {
      listeners.add(listener);
    }

    @Override
    public void removeDeploymentListener(DeploymentListener listener) {
      listeners.remove(listener);
    }

    @Override
    public Application findApplication(String name) {
      return applications.stream().filter(app -> app.getArtifactName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void addStartupListener(StartupListener listener) {}
  }

  private Application application(String name, Registry registry) {
    ClassLoader classLoader = getClass().getClassLoader();
    return new Application() {

      @Override
      public String getArtifactName() {
        return name;
      }

      @Override
      public Registry getRegistry() {
        return registry;
      }

      @Override
      public ApplicationPolicyManager getPolicyManager() {
        return new ApplicationPolicyManager() {

          @Override
          public void addPolicy(PolicyTemplateDescriptor descriptor, PolicyParametrization parametrization) {
            applied.put(parametrization.getId(), parametrization);
          }

          @Override
          public boolean removePolicy(String parametrizedPolicyId) {
            return applied.remove(parametrizedPolicyId) != null;
          }
        };
      }

      @Override
      public ArtifactClassLoader getArtifactClassLoader() {
        return () -> classLoader;
      }

      @Override
      public Domain getDomain() {
        return null;
      }
    };
  }

  private static Flow flow() {
    return new Flow() {

      @Override
      public String getName() {
        return "main";
      }

      @Override
      public MuleContext getMuleContext() {
        return null;
      }
    };
  }
}
