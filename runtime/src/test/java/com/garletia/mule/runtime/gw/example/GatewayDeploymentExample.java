package com.garletia.mule.runtime.gw.example;

import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.autodiscovery.ByIdAutodiscovery;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.construct.DefaultFlow;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.notification.DefaultNotificationListenerRegistry;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;
import org.mule.runtime.module.deployment.internal.ApplicationExpressionLanguage;
import org.mule.runtime.module.deployment.internal.DefaultApplication;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;

/**
 * Does the host's part for the API deployment extension: starts the API platform stand-in on 127.0.0.1 with API 1
 * (a rate-limiting policy, an SLA, a client application), builds the extension the way the container does and says
 * what the api-gateway license check answers; then, from just behind it, starts the extension as the first
 * application with API autodiscovery does and deploys application "orders-api" whose autodiscovery names the given
 * API. It prints the API's tracking, the policies applied to the application, whether the client's contract was
 * fetched, the keep-alives the platform got for the API, and, once the platform forgets the API, its untracking.
 *
 * Arguments: apiId (default 1; another id is unknown to the platform)
 */
public class GatewayDeploymentExample {

  public static void main(String[] args) throws Exception {
    // A non-numeric argument throws NumberFormatException before the platform starts.
    ApiKey apiKey = new ApiKey(Long.parseLong(args.length > 0 ? args[0] : "1"));
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      // API 1 is registered before the base URI is published, so it is already there when the
      // extension first polls.
      registerApi(platform);
      // The base URI is always overwritten because it comes from this run's platform. The
      // properties below use setIfAbsent, so values given with -D on the command line win.
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      setIfAbsent(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
      setIfAbsent(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
      // The APIs poll and keep-alive run every 1, so tracking and three keep-alives arrive well
      // within await's 30-second cap.
      setIfAbsent(PlatformClientConfiguration.APIS_POLL_FREQUENCY, "1");
      setIfAbsent(PlatformClientConfiguration.API_KEEP_ALIVE_FREQUENCY, "1");
      setIfAbsent("anypoint.platform.clients_fetch_mode", "fallback");
      setIfAbsent("anypoint.platform.gatekeeper", "disabled");
      // The last step expects the API to be untracked and its policies removed once the platform
      // forgets it.
      setIfAbsent("anypoint.platform.policies.on_api_deleted", "BLOCK_API");

      // The host is both the deployment service injected into the extension and what deploys the
      // application, so the extension's listeners hear that deployment.
      Host host = new Host();
      ContractService contractService = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
      ApiDeploymentCoreExtension extension = extension(host, contractService);
      // initialise runs the license check, and extensionLoaded reports its answer. The steps after
      // it run either way.
      extension.initialise();
      System.out.println("api-gateway license check passed: " + extension.extensionLoaded());
      try {
        // Started as the first application with autodiscovery does, and before the deployment
        // below, so the deployment reaches a running extension.
        extension.initialiseCoreExtension();
        extension.finishLazyInitialization();
        // The awaits below keep polling this same map, so policies added or removed later show up
        // in it.
        Map<String, PolicyParametrization> applied = host.deploy("orders-api", apiKey).getPolicies();

        // The deployment must have made the API known to the API service, or get() fails here.
        Api api = extension.getApiService().get(apiKey).get();
        // Waits until the platform has seen the runtime fetch this API, so the unknown-id answer
        // comes after the runtime asked.
        await(() -> platform.requests().contains("GET /apigateway/ccs/v1/apis/" + apiKey.id()));
        if (apiKey.id() != 1L) {
          System.out.println("API " + apiKey + " is unknown to the platform: tracked " + api.getTrackingInfo().isTracked());
          // The early return still goes through the finally block, so the extension is stopped and
          // disposed.
          return;
        }
        await(() -> api.getTrackingInfo().isTracked() && !applied.isEmpty());
        System.out.println("API " + apiKey + " tracked: " + api.getTrackingInfo().isTracked() + " (instance "
            + api.getTrackingInfo().getInstanceName() + ")");
        System.out.println("Policies applied to orders-api: " + applied.keySet());
        // Contracts are awaited only after the API is tracked for client-id-enforcement.
        contractService.track(apiKey, "client-id-enforcement");
        await(() -> validates(api, "client-1", "s3cret"));
        System.out.println("Contract of client-1 fetched: " + validates(api, "client-1", "s3cret"));
        // The await rereads this list's size, so the keep-alives the platform gets later must show
        // up in it.
        List<String> keepAlives = platform.keepAlives(apiKey.id());
        await(() -> keepAlives.size() >= 3);
        for (String keepAlive : keepAlives) {
          System.out.println("Keep-alive the platform got: " + (keepAlive.isEmpty() ? "(state unchanged)" : keepAlive));
        }
        // After the API is removed from the platform, the next poll should untrack it and empty
        // the applied map.
        platform.unregisterApi(apiKey.id());
        await(() -> !api.getTrackingInfo().isTracked() && applied.isEmpty());
        System.out.println("API " + apiKey + " gone from the platform: tracked " + api.getTrackingInfo().isTracked()
            + ", policies applied " + applied.keySet());
      } finally {
        // The order is stop, then dispose, then close the contract repository.
        extension.stop();
        extension.dispose();
        new MapDBContractRepository().dispose();
      }
    }
  }

  /**
   * API 1 on the platform: tracking info, a rate-limiting policy (limit 5) on its flow, an SLA, and the client
   * application "client-1" (secret "s3cret") under that SLA; and the template of the gatekeeper policy, which blocks an
   * API (for the running product version, as the gatekeeper asks for it).
   */
  public static void registerApi(ApiPlatformStandIn platform) throws Exception {
    String gatekeeper = "mule-gatekeeper-policy-template";
    platform.registerPolicyTemplate("com.garletia.anypoint", gatekeeper, MuleManifest.getProductVersion(),
                                    GatewayPoliciesExample.templateJar(gatekeeper, "<policy><gatekeeper/></policy>"),
                                    "id: gatekeeper\nconfiguration: []\n".getBytes(StandardCharsets.UTF_8));
    platform.registerPolicyTemplate("org.example", "rate-limiting", "1.0.0", GatewayPoliciesExample.templateJar(),
                                    "id: rate-limiting\nconfiguration:\n  - propertyName: limit\n    type: int\n"
                                        .getBytes(StandardCharsets.UTF_8));
    // Policy 10 applies to API 1 with limit 5. SLA 7 has one tier: 10 requests per 1000 ms.
    platform.registerApi(1L, "api-etag-1",
                         "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\", \"environmentId\": \"env-1\"},"
                             + " \"policies\": [{\"id\": \"10\", \"version\": \"1\", \"templateKey\": {\"groupId\": \"org.example\","
                             + " \"assetId\": \"rate-limiting\", \"version\": \"1.0.0\"}, \"apis\": [{\"id\": 1}], \"order\": 1,"
                             + " \"configuration\": {\"limit\": 5}, \"online\": true}],"
                             + " \"slas\": [{\"id\": 7, \"tiers\": [{\"maximumRequests\": 10, \"periodInMilliseconds\": 1000}]}]}");
    // Registered under org-1 and env-1, the same as the tracking info. slaTierId "7" puts client-1
    // under SLA 7.
    platform.registerApiClients("org-1", "env-1", 1L, "clients-etag-1",
                                "[{\"id\": \"client-1\", \"secret\": \"s3cret\", \"name\": \"Orders app\", \"slaTierId\": \"7\"}]");
  }

  /**
   * The extension as the container builds it: the container class loader, the cluster extension (without a cluster
   * manager: not in a cluster) and the injected deployment and contract services.
   */
  public static ApiDeploymentCoreExtension extension(DeploymentService deploymentService, ContractService contractService)
      throws Exception {
    ApiDeploymentCoreExtension extension = new ApiDeploymentCoreExtension();
    ClassLoader classLoader = GatewayDeploymentExample.class.getClassLoader();
    // The container class loader is this class's own loader.
    extension.setContainerClassLoader(() -> classLoader);
    extension.setClusterCoreExtension(new HazelcastClusterCoreExtension());
    // The deployment and contract services are injected the way the container injects them.
    new ContainerInjector().withDeploymentService(deploymentService).withContractService(contractService).build()
        .inject(extension);
    return extension;
  }

  /**
   * True only when validate returns a client with the same id. Any exception, such as a refusal or
   * contracts not yet fetched, gives false, so await can poll it.
   */
  public static boolean validates(Api api, String clientId, String secret) {
    try {
      return api.getContracts().validate(clientId, secret).id().equals(clientId);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Polls every 50 ms for at most 30 seconds and returns quietly if the condition never holds.
   * Callers print the real state afterwards.
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
  }

  /**
   * Keeps a value already given with -D on the command line.
   */
  private static void setIfAbsent(String property, String value) {
    if (System.getProperty(property) == null) {
      System.setProperty(property, value);
    }
  }

  private static class ContainerInjector extends ContainerInjectorBuilder<ContainerInjector> {

    ContainerInjector withContractService(ContractService contractService) {
      // The contract service is registered under its interface's class name.
      registerObject(ContractService.class.getName(), contractService);
      return this;
    }

    @Override
    protected ContainerInjector getThis() {
      return this;
    }
  }

  /**
   * The host's deployment service: deploys an application whose flow "main" (in the application's started context) has
   * an autodiscovery of the given API on it, telling the deployment listeners each step in the host's order. The
   * policies the gateway applies to an application are kept by its policy manager ({@link DefaultApplication#getPolicies}).
   */
  public static class Host implements DeploymentService {

    /**
     * Both lists iterate over a snapshot, so a listener added or removed during a notification
     * does not break the forEach.
     */
    private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Application> applications = new CopyOnWriteArrayList<>();

    public DefaultApplication deploy(String appName, ApiKey apiKey) throws MuleException {
      DefaultMuleContext context = new DefaultMuleContext(() -> appName, new JavaObjectSerializer());
      // The context is started before the flow is attached, as it is in a started application.
      context.start();
      SimpleRegistry registry = new SimpleRegistry();
      DefaultApplication application = new DefaultApplication(appName, registry);
      DefaultFlow flow = new DefaultFlow("main", List.of(), new ApplicationExpressionLanguage(),
                                         new DefaultNotificationListenerRegistry());
      flow.setMuleContext(context);
      application.getFlows().add(flow);
      // Registered under "main", the name the autodiscovery's flowRef points to.
      registry.registerObject("main", flow);
      ByIdAutodiscovery autodiscovery = new ByIdAutodiscovery();
      autodiscovery.setId(apiKey.id());
      autodiscovery.setFlowRef("main");
      registry.registerObject("autodiscovery", autodiscovery);
      // The listeners hear start and artifact creation before the registry with the autodiscovery
      // is handed over when the artifact is initialised.
      startDeployment(application);
      finishDeployment(appName, registry);
      return application;
    }

    /**
     * The first half of a deployment: the application is added and the listeners are told its deployment started and
     * its artifact was created.
     */
    public void startDeployment(Application application) {
      String appName = application.getArtifactName();
      applications.add(application);
      listeners.forEach(listener -> listener.onDeploymentStart(appName));
      // Each listener gets its own new customization service.
      listeners.forEach(listener -> listener.onArtifactCreated(appName, new DefaultCustomizationService()));
    }

    /**
     * The second half: the listeners are told the application's artifact was initialised with its registry and its
     * deployment succeeded.
     */
    public void finishDeployment(String appName, Registry registry) {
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
      // Returns null when no application has the name. If the same name was added twice, the first
      // one wins.
      return applications.stream().filter(app -> app.getArtifactName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void addStartupListener(StartupListener listener) {}
  }
}
