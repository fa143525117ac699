/*
 * Turns gateway lifecycle callbacks into metrics calls on GatewayMetrics: API deploy and undeploy,
 * successful policy deploy and removal, and a one-off gateway configuration snapshot. A periodic
 * status task, registered with the executor under a fixed key, builds a sorted tree of
 * applications, their APIs and their successfully deployed policies. Each status also carries
 * per-API request counts that requestReceived accumulates between runs. The status listener is
 * started when the platform client connects, and dispose shuts down metrics, executor and listener
 * in turn.
 */
package com.garletia.mule.runtime.gw.metrics;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.DeploymentType;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.GatewaySecurityConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientConnectionListener;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.metrics.event.information.AnalyticsInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewaySecurityInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.PlatformInformation;
import com.garletia.mule.runtime.gw.metrics.event.status.ApiRequestsTracker;
import com.garletia.mule.runtime.gw.metrics.event.status.ApiStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.AppStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.PolicyStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.RequestsPerApi;
import com.garletia.mule.runtime.gw.metrics.sender.StatusListener;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentListener;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates the events that require metrics publication into Metrics Entities and delegates them to
 * {@link GatewayMetrics}.
 *
 * It is triggered by different sources: API deployment notifications, policy deployment notifications and the
 * periodic status generation.
 */
public class GatewayMetricsAdapter implements PolicyDeploymentListener, ApiDeploymentListener,
        ApiPlatformClientConnectionListener, Disposable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayMetricsAdapter.class);
    /**
     * Key for the periodic status task; calling generateStatusAtRate again replaces the earlier
     * schedule because the key is the same.
     */
    private static final String STATUS_EVENT = "STATUS_EVENT";

    private GatewayMetrics gatewayMetrics;
    private DeploymentService deploymentService;
    private ApiService apiService;
    private PolicyDeploymentTracker policyTracker;
    private VariableRateExecutorService executorService;
    private ApiRequestsTracker apiRequestsTracker;
    /**
     * Initialised each time the platform client connects, and disposed together with the adapter.
     */
    private StatusListener statusListener;

    public GatewayMetricsAdapter(GatewayMetrics gatewayMetrics, DeploymentService deploymentService, ApiService apiService,
                                 PolicyDeploymentTracker policyTracker, VariableRateExecutorService executorService, ApiRequestsTracker apiRequestsTracker, StatusListener statusListener) {
        this.gatewayMetrics = gatewayMetrics;
        this.deploymentService = deploymentService;
        this.apiService = apiService;
        this.policyTracker = policyTracker;
        this.executorService = executorService;
        this.apiRequestsTracker = apiRequestsTracker;
        this.statusListener = statusListener;
    }

    @Override
    public void onClientConnected() {
        LOGGER.debug("Client connected. Starting scheduler.");
        // A failed initialisation is only logged at debug level, so the exception never reaches
        // the connection callback's caller and the listener stays unstarted.
        try {
            statusListener.initialise();
        } catch (InitialisationException e) {
            LOGGER.debug("Unable to Start Metrics Scheduler after Platform Client Connected.", e);
        }
    }

    @Override
    public void onApiDeploymentStart(Api api) {
        LOGGER.debug("New Metrics event detected: Api Deployed");
        ApiImplementation apiImplementation = api.getImplementation();
        // Records the API id together with the artifact and domain names of its implementation, so
        // the implementation must not be null here.
        gatewayMetrics.apiDeployed(api.getKey().id(), apiImplementation.getArtifactName(), apiImplementation.getDomainName());
    }

    @Override
    public void onApiUndeploymentStart(ApiImplementation implementation) {
        LOGGER.debug("New Metrics event detected: Api Undeployed");
        gatewayMetrics.apiUndeployed(implementation.getApiKey().id());
    }

    @Override
    public void onApiRedeploymentStart(ApiImplementation implementation) {
        LOGGER.debug("New Metrics event detected: Api Undeployed");
        // A redeployment is reported exactly like an undeployment; this method records nothing as
        // deployed.
        onApiUndeploymentStart(implementation);
    }

    @Override
    public void policyRemoved(ApiKey apiKey, PolicyDeploymentStatus status) {
        LOGGER.debug("New Metrics event detected: Policy removed");
        PolicyDefinitionDeploymentStatus policyDefinitionDeploymentStatus = status.getLatestPolicyStatus();
        // Only the latest deployment attempt is checked. A policy whose deployment failed was
        // never reported by policyDeployed, which uses the same check, so its removal is skipped
        // as well to avoid an unmatched event.
        if (policyDefinitionDeploymentStatus.isDeploymentSuccess()) {
            PolicyDefinition policy = policyDefinitionDeploymentStatus.getPolicyDefinition();
            gatewayMetrics.policyRemoved(apiKey.id(), policy.getId(), gav(policy.getTemplateKey()), policy.isOnline());
        }
    }

    @Override
    public void policyDeployed(ApiKey apiKey, PolicyDeploymentStatus status) {
        LOGGER.debug("New Metrics event detected: Policy deployed");
        PolicyDefinitionDeploymentStatus policyDefinitionDeploymentStatus = status.getLatestPolicyStatus();
        // The same success filter is applied by extractApiInformation, so periodic status and
        // deploy events agree on which policies count.
        if (policyDefinitionDeploymentStatus.isDeploymentSuccess()) {
            PolicyDefinition policy = policyDefinitionDeploymentStatus.getPolicyDefinition();
            gatewayMetrics.policyDeployed(apiKey.id(), policy.getId(), gav(policy.getTemplateKey()), policy.isOnline());
        }
    }

    public void gatewayInformation(String runtimeVersion, DeploymentType deploymentType,
                                   boolean clusteredEnabled, GatewayConfiguration gatewayConfiguration,
                                   AnalyticsConfiguration analyticsConfiguration) {
        LOGGER.debug("New Metrics event detected: Gateway initialization.");
        // Flattens the configuration into three information objects, and turns the deployment type
        // and gatekeeper mode into strings through toString.
        gatewayMetrics.gatewayInformation(runtimeVersion, deploymentType.toString(),
                gatewayConfiguration.gateKeeper().mode().toString(),
                clusteredEnabled, gatewaySecurityInformation(gatewayConfiguration.securityConfiguration()),
                platformInformation(gatewayConfiguration.platformClient()), analyticsInformation(analyticsConfiguration)
        );
    }

    public void generateStatusAtRate(int rate) {
        LOGGER.debug("Starting periodic event generation.");
        // generateStatusEvent runs every rate seconds on the executor; a rate of zero or less
        // cancels any earlier schedule and sets up no new one.
        executorService.atRate(STATUS_EVENT, rate, this::generateStatusEvent);
    }

    public void generateStatusEvent() {
        LOGGER.debug("New Metrics event detected: Gateway status.");
        // Counts are read and reset before the statuses are built, so each event carries the
        // requests received since the previous event. Requests that arrive while this event is
        // being built count toward the next one.
        RequestsPerApi requestsPerApi = apiRequestsTracker.getRequestsAndReset();
        // Builds one AppStatus per deployed application and sorts them by natural ordering before
        // handing the list over.
        gatewayMetrics.status(deploymentService.getApplications().stream()
                .map((app) -> extractAppInformation(app, requestsPerApi))
                .sorted()
                .collect(Collectors.toList()));
    }

    public void requestReceived(AnalyticsHttpEvent analyticsHttpEvent) {
        // Only increments a counter keyed by the API version id; the count is sent with the next
        // status event.
        this.apiRequestsTracker.addRequest(analyticsHttpEvent.getApiVersionId());
    }

    @Override
    public void dispose() {
        // Metrics are disposed first, then the executor (which cancels the status task and shuts
        // the pool down), and then the listener.
        this.gatewayMetrics.dispose();
        this.executorService.dispose();
        this.statusListener.dispose();
    }

    private AppStatus extractAppInformation(Application application, RequestsPerApi requestsPerApi) {
        String artifactName = application.getArtifactName();
        // APIs are matched to the application by equal artifact names, and the full API list is
        // scanned once per application. An application without APIs gets an empty list.
        return new AppStatus(artifactName, apiService.getApis().stream()
                .filter(api -> artifactName.equals(api.getImplementation().getArtifactName()))
                .map((api) -> extractApiInformation(api, requestsPerApi))
                .sorted()
                .collect(Collectors.toList()));
    }

    private ApiStatus extractApiInformation(Api api, RequestsPerApi requestsPerApi) {
        long apiId = api.getKey().id();
        return new ApiStatus(apiId,
                api.getImplementation().getDomainName(),
                api.getTrackingInfo().isTracked(),
                api.getTrackingInfo().getEndpointType(),
                policyTracker.policyStatuses(api.getKey()).stream()
                        .filter((policyStatus) -> policyStatus.getLatestPolicyStatus().isDeploymentSuccess())
                        .map(this::extractPolicyInformation)
                        .sorted()
                        .collect(Collectors.toList()),
                requestsPerApi.requestsForApi(apiId));
    }

    private PolicyStatus extractPolicyInformation(PolicyDeploymentStatus status) {
        // Carries the policy's order, id, template coordinates and online flag, all taken from its
        // latest deployment status.
        return new PolicyStatus(status.getLatestPolicyStatus().getPolicyDefinition().getOrder(),
                status.getLatestPolicyStatus().getPolicyDefinition().getId(),
                gav(status.getLatestPolicyStatus().getPolicyDefinition().getTemplateKey()),
                status.getLatestPolicyStatus().getPolicyDefinition().isOnline());

    }

    private GatewaySecurityInformation gatewaySecurityInformation(GatewaySecurityConfiguration gatewaySecurityConfiguration) {
        return new GatewaySecurityInformation(gatewaySecurityConfiguration.hashClients(),
                gatewaySecurityConfiguration.isEncryptionEnabled(), gatewaySecurityConfiguration.isSensitiveOnlyEncryption());
    }

    private PlatformInformation platformInformation(PlatformClientConfiguration platformClientConfiguration) {
        // Poll and keep-alive frequencies are reported in seconds.
        return new PlatformInformation(platformClientConfiguration.getApisPollFrequency().inSeconds(),
                platformClientConfiguration.getClientsPollFrequency().inSeconds(),
                platformClientConfiguration.getApiKeepAliveFrequency().inSeconds(),
                platformClientConfiguration.getProxyHost() != null,
                platformClientConfiguration.backoffEnabled());
    }

    private AnalyticsInformation analyticsInformation(AnalyticsConfiguration analyticsConfiguration) {
        return new AnalyticsInformation(analyticsConfiguration.isEnabled(),
                analyticsConfiguration.getPushFrequency(),
                analyticsConfiguration.eventsThroughAgentEnabled());
    }

    private String gav(PolicyTemplateKey key) {
        // For group g, asset a and version 1.0.0 this yields "g:a:1.0.0"; any null part is
        // formatted as the text null.
        return String.format("%s:%s:%s", key.getGroupId(), key.getAssetId(), key.getVersion());
    }

}
