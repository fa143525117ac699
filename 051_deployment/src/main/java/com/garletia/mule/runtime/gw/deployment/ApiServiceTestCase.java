/*
 * Unit tests for DefaultApiService check how it tracks APIs found in artifact registries and
 * notifies registered listeners across deployment, undeployment, redeployment and
 * high-density-proxy registry updates. Each test builds a fresh service over a mocked
 * DeploymentService, feeds it deep-stubbed Registry mocks whose autodiscovery lookup returns
 * ByIdAutodiscovery entries built from API keys, then drives lifecycle callbacks in a fixed order.
 * Assertions use Mockito captors on the listener, reflective access to the service's private
 * "apis" map to swap in spies, and a test SLF4J logger whose last event is checked.
 */
package com.garletia.mule.runtime.gw.deployment;

import static com.github.valfirst.slf4jtest.TestLoggerFactory.getTestLogger;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.ByIdAutodiscovery;
import com.garletia.mule.runtime.gw.autodiscovery.api.Autodiscovery;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.hdp.config.HighDensityProxyConfiguration;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.hdp.ApiRecordDto;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.tck.junit4.AbstractMuleTestCase;

import uk.org.lidalia.slf4jext.Level;

@RunWith(MockitoJUnitRunner.class)
public class ApiServiceTestCase extends AbstractMuleTestCase {

    /**
     * Within one test, getAllValues lists captures in call order, so index 0 is the first
     * notification the service fired.
     */
    @Captor
    private ArgumentCaptor<Api> apiCaptor;
    @Captor
    private ArgumentCaptor<ApiImplementation> implementationCaptor;

    private ApiDeploymentListener deploymentListener;
    private DeploymentService deploymentService;
    private TestLogger logger;
    private DefaultApiService apiService;
    /**
     * Supplies only the property name that injectHdpApplication makes resolve to true.
     */
    private HighDensityProxyConfiguration hdpConfiguration = new HighDensityProxyConfiguration();

    /**
     * Artifact name given to the high-density proxy application in the HDP tests.
     */
    public static final String HDP_APP = "service-mesh";

    @Before
    public void setUp() {
        deploymentListener = mock(ApiDeploymentListener.class);
        deploymentService = mock(DeploymentService.class);
        // Log assertions read the last event from the logger named after ApiService, so the
        // service's debug messages are expected there.
        logger = getTestLogger(ApiService.class);

        // A new service per test starts with no APIs and no listeners; each test adds the listener
        // itself.
        apiService = new DefaultApiService(deploymentService);
    }

    @Test
    public void onDeploymentStart() {
        // Deep stubs let injectApiToContext stub lookups on this registry directly;
        // deploymentService has no application stubbed for "app" in this test.
        final Registry registry = mock(Registry.class, RETURNS_DEEP_STUBS);
        injectApiToContext(registry, API_KEY, API_KEY_2);
        apiService.addDeploymentListener(deploymentListener);

        // Two keys were injected in the order API_KEY, API_KEY_2, so the captor is expected to see
        // start notifications in that order.
        apiService.onArtifactInitialised("app", registry);

        assertThat(apiService.isDeployed(API_KEY), is(true));
        assertThat(apiService.isDeployed(API_KEY_2), is(true));
        verify(deploymentListener, times(2)).onApiDeploymentStart(apiCaptor.capture());
        assertThat(apiCaptor.getAllValues(), hasSize(2));
        assertThat(apiCaptor.getAllValues().get(0).getKey(), is(API_KEY));
        assertThat(apiCaptor.getAllValues().get(1).getKey(), is(API_KEY_2));
    }

    @Test
    public void onDeploymentStartSameApiTwiceSecondIsIgnored() {
        final Application application1 = mock(Application.class);
        final Application application2 = mock(Application.class);
        final Registry registry1 = mock(Registry.class, RETURNS_DEEP_STUBS);
        final Registry registry2 = mock(Registry.class, RETURNS_DEEP_STUBS);
        injectApiToContext(registry1, API_KEY);
        injectApiToContext(registry2, API_KEY);
        when(deploymentService.findApplication("app")).thenReturn(application1);
        when(deploymentService.findApplication("app2")).thenReturn(application2);
        // The same key arrives from a second artifact; the assertions expect the first
        // registration to stay as the implementation.
        apiService.onArtifactInitialised("app", registry1);
        apiService.onArtifactInitialised("app2", registry2);

        assertThat(apiService.isDeployed(API_KEY), is(true));
        assertThat(apiService.getImplementation(API_KEY).get().getArtifactName(), is(application1.getArtifactName()));
    }

    @Test
    public void onDeploymentSuccess() {
        // Registers the listener and one API_KEY from artifact "app" before the success callback.
        initialiseApiService();

        apiService.onDeploymentSuccess("app");

        assertThat(apiService.isDeployed(API_KEY), is(true));
        verify(deploymentListener, times(1)).onApiDeploymentSuccess(apiCaptor.capture());
        assertThat(apiCaptor.getAllValues(), hasSize(1));
        assertThat(apiCaptor.getAllValues().get(0).getKey(), is(API_KEY));
    }

    @Test
    public void onUndeploymentStart() {
        initialiseApiService();
        // The spy replaces the stored Api so the test can verify dispose is called on
        // undeployment.
        final Api spiedApi = spyApi();

        apiService.onUndeploymentStart("app");

        assertThat(apiService.isDeployed(API_KEY), is(false));
        verify(deploymentListener, times(1)).onApiUndeploymentStart(implementationCaptor.capture());
        assertThat(implementationCaptor.getAllValues(), hasSize(1));
        assertThat(implementationCaptor.getAllValues().get(0).getApiKey(), is(API_KEY));
        verify(spiedApi).dispose();
        assertThat(
                logger.getAllLoggingEvents().get(logger.getAllLoggingEvents().size() - 1),
                logMatches(new LoggingEvent(Level.DEBUG, "API {} un-deployment started", spiedApi)));
    }

    @Test
    public void apiIsRemovedFromServiceAfterNotifyingListeners() {
        // No shared listener here: the anonymous listener asserts from inside the callback, so a
        // failure there propagates out of onUndeploymentStart.
        final Application application = injectApplication("app");
        ApiDeploymentListener mockListener = new ApiDeploymentListener() {
            @Override
            public void onApiUndeploymentStart(ApiImplementation api) {
                // We expect that the Api will still be in service when the notifications are fired
                assertThat(apiService.get(API_KEY), not(Optional.empty()));
            }
        };
        apiService.addDeploymentListener(mockListener);
        apiService.onArtifactInitialised("app", application.getRegistry());

        apiService.onUndeploymentStart("app");
    }

    @Test
    public void onRedeploymentStart() {
        initialiseApiService();
        final Api spiedApi = spyApi();

        apiService.onRedeploymentStart("app");

        assertRedeploy(spiedApi);
    }

    /**
     * A redeploy followed by an undeploy of the same artifact is expected to produce one redeploy
     * notification, no undeploy notification and no dispose.
     */
    @Test
    public void onRedeployUndeployNotificationDoesNotFire() {
        initialiseApiService();
        final Api spiedApi = spyApi();

        apiService.onRedeploymentStart("app");
        apiService.onUndeploymentStart("app");

        assertRedeploy(spiedApi);
        verify(deploymentListener, times(0)).onApiUndeploymentStart(any());
    }

    @Test
    public void onHdpApiUpdateCreate() {
        // Leaves two deployment successes captured, for ids 1001 with service "one" and 1002 with
        // service "two".
        createHdpApis();

        verify(deploymentListener, times(2)).onApiDeploymentSuccess(apiCaptor.capture());
        assertThat(apiCaptor.getAllValues(), hasSize(2));
        assertThat(apiCaptor.getAllValues().get(0).getKey().id(), is(1001L));
        assertThat(apiCaptor.getAllValues().get(0).getImplementation().getHdpService().orElse(null), is("one"));
        assertThat(apiCaptor.getAllValues().get(1).getKey().id(), is(1002L));
        assertThat(apiCaptor.getAllValues().get(1).getImplementation().getHdpService().orElse(null), is("two"));
    }

    @Test
    public void onHdpApiUpdateRemove() {
        // Removing index 0 drops record 1001, so re-applying the registry should undeploy only
        // that API.
        ApiRegistry apiRegistry = createHdpApis();
        apiRegistry.getApiRecords().remove(0);

        apiService.updateHdpApis(apiRegistry);

        verify(deploymentListener, times(1)).onApiUndeploymentStart(implementationCaptor.capture());
        assertThat(implementationCaptor.getAllValues(), hasSize(1));
        assertThat(implementationCaptor.getAllValues().get(0).getApiKey().id(), is(1001L));
    }

    @Test
    public void onHdpApiUpdateRenameService() {
        // Record 1002 is replaced by one with the same id but service "two-renamed", which the
        // test expects to surface as an undeploy plus a new deployment.
        ApiRegistry apiRegistry = createHdpApis();
        apiRegistry.getApiRecords().remove(1);
        apiRegistry.getApiRecords().add(new ApiRecordDto(1002, "two-renamed"));

        apiService.updateHdpApis(apiRegistry);

        verify(deploymentListener, times(1)).onApiUndeploymentStart(implementationCaptor.capture());
        assertThat(implementationCaptor.getAllValues(), hasSize(1));
        assertThat(implementationCaptor.getAllValues().get(0).getApiKey().id(), is(1002L));
        // Three successes in total: two from createHdpApis plus the re-created 1002, which is why
        // index 2 carries the renamed service.
        verify(deploymentListener, times(3)).onApiDeploymentSuccess(apiCaptor.capture());
        assertThat(apiCaptor.getAllValues(), hasSize(3));
        assertThat(apiCaptor.getAllValues().get(2).getKey().id(), is(1002L));
        assertThat(apiCaptor.getAllValues().get(2).getImplementation().getHdpService().orElse(null), is("two-renamed"));
    }

    /**
     * Order matters: the listener is added first, the HDP application is stubbed and reported
     * successful, and only then is the two-record registry applied, after which two deployment
     * starts are verified.
     */
    private ApiRegistry createHdpApis() {
        apiService.addDeploymentListener(deploymentListener);
        Application application = injectHdpApplication();
        // The health-check lookup by name is stubbed empty so the HDP application is seen without
        // that component.
        when(application.getRegistry().lookupByName("hdp-apis-healthcheck")).thenReturn(Optional.empty());
        apiService.onDeploymentSuccess(HDP_APP);

        List<ApiRecordDto> apis = new ArrayList<>();
        apis.add(new ApiRecordDto(1001, "one"));
        apis.add(new ApiRecordDto(1002, "two"));
        ApiRegistry apiRegistry = new ApiRegistry(HDP_APP, apis);

        apiService.updateHdpApis(apiRegistry);

        verify(deploymentListener, times(2)).onApiDeploymentStart(any());

        return apiRegistry;
    }

    /**
     * Shared setup: one API_KEY from artifact "app" with the mock listener attached, in that order
     * so the listener sees the initialisation.
     */
    private void initialiseApiService() {
        final Application application = injectApplication("app");
        apiService.addDeploymentListener(deploymentListener);
        apiService.onArtifactInitialised("app", application.getRegistry());
    }

    /**
     * After a redeploy the API must be out of service, the listener must have one redeploy
     * notification for API_KEY, the spy must not be disposed, and the last log line must be the
     * redeploy debug message.
     */
    private void assertRedeploy(Api spiedApi) {
        assertThat(apiService.isDeployed(API_KEY), is(false));
        verify(deploymentListener, times(1)).onApiRedeploymentStart(implementationCaptor.capture());
        assertThat(implementationCaptor.getAllValues(), hasSize(1));
        assertThat(implementationCaptor.getAllValues().get(0).getApiKey(), is(API_KEY));
        verify(spiedApi, times(0)).dispose();
        assertThat(
                logger.getAllLoggingEvents().get(logger.getAllLoggingEvents().size() - 1),
                logMatches(new LoggingEvent(Level.DEBUG, "API {} re-deployment started", spiedApi)));
    }

    /**
     * Must run after API_KEY is registered; Mockito cannot spy a null map entry.
     */
    private Api spyApi() {
        Map<ApiKey, Api> serviceApis = peekApis(apiService);
        Api spiedApi = spy(serviceApis.get(API_KEY));
        serviceApis.put(API_KEY, spiedApi);
        return spiedApi;
    }

    /**
     * Reads the private field "apis" reflectively; spyApi's put only affects the service if this
     * is the service's own map.
     */
    private Map<ApiKey, Api> peekApis(DefaultApiService apiService) {
        return new Inspector(apiService).read("apis");
    }

    private Application injectHdpApplication() {
        final Application application = injectApplication(HDP_APP);
        ConfigurationProperties config = mock(ConfigurationProperties.class);
        // Resolving the HDP application property to true marks this artifact as the high-density
        // proxy; this stub overrides the empty ConfigurationProperties lookup set in
        // injectApplication.
        when(config.resolveBooleanProperty(hdpConfiguration.getHdpApplicationProperty())).thenReturn(Optional.of(true));
        when(application.getRegistry().lookupByType(ConfigurationProperties.class)).thenReturn(Optional.of(config));
        return application;
    }

    private Application injectApplication(String appName) {
        // Deep stubs make getRegistry() return the same mock on every call, so stubs placed on
        // application.getRegistry() here and in callers apply to the registry the service
        // receives.
        final Application application = mock(Application.class, RETURNS_DEEP_STUBS);
        injectApiToContext(application.getRegistry(), API_KEY);
        // The service can resolve this artifact by name through the mocked deployment service.
        when(deploymentService.findApplication(appName)).thenReturn(application);
        when(application.getArtifactName()).thenReturn(appName);
        // With no ConfigurationProperties the application is treated as an ordinary app rather
        // than an HDP one.
        when(application.getRegistry().lookupByType(ConfigurationProperties.class)).thenReturn(Optional.empty());

        return application;
    }

    /**
     * Each key becomes a ByIdAutodiscovery carrying only its id, returned in argument order; for
     * example keys API_KEY, API_KEY_2 give two entries with their ids in that order.
     */
    private void injectApiToContext(Registry registry, ApiKey... apiKeys) {
        List<ByIdAutodiscovery> metadatas =
                Lists.newArrayList(apiKeys)
                        .stream()
                        .map(apiKey -> {
                            ByIdAutodiscovery metadata = new ByIdAutodiscovery();
                            metadata.setId(apiKey.id());
                            return metadata;
                        })
                        .collect(Collectors.toList());
        when(
                registry.lookupAllByType(Autodiscovery.class)
        ).thenReturn(Lists.newArrayList(metadatas));
        // Every stubbed registry also reports a Flow, so each artifact built here has one.
        when(registry.lookupByType(Flow.class)).thenReturn(Optional.of(mock(Flow.class)));
    }

}
