/*
 * Exercises DefaultPolicySetDeploymentService against a real tracker, policy store, template store
 * and deployment chain, with only the policy factory, API lookup and listeners mocked. A set
 * handed to policiesForApi is not deployed at once: it is scheduled on a retrier whose executor
 * records each task, and tests run those tasks by index to drive the first attempt and each retry.
 * The deployment service is a spy, so tests verify which of newPolicy, removePolicy, updatePolicy
 * and reorderPolicy the set service chose. Tests can also replace newPolicy with answers that
 * write a chosen status into the shared tracker. Other tests cover store conciliation, offline
 * policies, logging and template cleanup.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrier.zeroDelayOnScheduling;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_SUCCESS;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.TEMPLATE_DOWNLOAD_FAILED;
import static com.garletia.mule.runtime.gw.policies.service.DeploymentStatusTestFactory.policyApplied;
import static java.util.Collections.emptyMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static uk.org.lidalia.slf4jext.Level.DEBUG;
import static uk.org.lidalia.slf4jext.Level.ERROR;
import static uk.org.lidalia.slf4jext.Level.INFO;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrier;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrier.Builder;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;
import com.garletia.anypoint.test.backoff.scheduler.factory.FixedExecutorBackoffSchedulerFactory;
import com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService;
import com.garletia.anypoint.tests.scheduler.observer.RunnableLoggerObserver;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.PolicySet.PolicySetOrigin;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.deployment.DefaultPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.lifecyle.PolicySetDeploymentListener;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateAssetException;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateAssets;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

import uk.org.lidalia.slf4jext.Level;

@RunWith(MockitoJUnitRunner.class)
public class PolicySetDeploymentServiceTestCase extends AbstractMuleTestCase {

  /**
   * Passed as the resolved template of each Policy that the factory mock returns.
   */
  private static final String RESOLVED_TEMPLATE = "resolvedTemplate";
  /**
   * Id shared by policyDefinitionFailing and policyDefinitionRecovered, so the set service sees
   * the two as one policy with different templates.
   */
  private static final String POLICY_ID_FAILING = "policyIdFailing";

  /**
   * Points the mule.home system property at a temporary folder for each test, so folders resolved
   * from it, such as the offline policies folder used below, live in a throwaway directory.
   */
  @Rule
  public SystemPropertyTemporaryFolder temporaryFolder = new SystemPropertyTemporaryFolder("mule.home");

  @Mock
  private PolicySpecification policySpecification;

  @Mock
  private PolicySetDeploymentListener listener;

  @Mock
  private ApplicationPolicyManager policyManager;

  @Mock
  private PolicyFactory policyFactory;

  @Mock
  private ApiService apiService;

  /**
   * Deep stubs let chained calls on the api return mocks; its implementation and key are also
   * stubbed explicitly in setUp because log messages and the deployer read them.
   */
  @Mock(answer = Answers.RETURNS_DEEP_STUBS)
  private Api api;

  /**
   * Mock template whose key is POLICY_TEMPLATE_KEY; it backs policy1 and the updated policies
   * built inside individual tests.
   */
  private PolicyTemplate template;
  private Policy policy1;
  private Policy policy2;
  private PolicyDefinition policyDefinition1;
  private PolicyDefinition policyDefinition2;
  /**
   * Non-empty configuration; a definition that differs from the deployed one in configuration is
   * expected to be updated, while one that differs only in order is expected to be reordered.
   */
  private PolicyConfiguration updatedConfiguration;

  /**
   * Retrier that schedules the set service's deployment work; built in setUp with zero scheduling
   * delay over an executor observed by executorLogger.
   */
  private RunnableRetrier<ApiKey> runnableRetrier;
  /**
   * Records each task handed to the retrier's executor, in scheduling order; retryTask reads from
   * it and tests count its entries.
   */
  private RunnableLoggerObserver executorLogger;

  /**
   * Spy over the real multiplexing service, so calls reach the real transactional service and
   * deployer unless a test stubs them.
   */
  private MultiplexingPolicyDeploymentService policyDeploymentService;
  /**
   * Captures events logged by DefaultPolicySetDeploymentService only; other classes' loggers are
   * fetched inside the tests that check them.
   */
  private TestLogger logger;
  private PolicyStore policyStore;
  private PolicyTemplateStore policyTemplateStore;
  /**
   * Tracker shared by the multiplexing service, the transactional service and the set service;
   * tests seed it with deployed statuses to simulate policies that are already applied.
   */
  private PolicyDeploymentTracker policyDeploymentTracker;
  /**
   * Service under test; retryWhenFatalErrorOnDeployment rebuilds it with a mock tracker.
   */
  private PolicySetDeploymentService policySetDeploymentService;
  /**
   * The failing and recovered definitions share an id but use different template keys; the factory
   * throws for the former and returns policyRecovered for the latter.
   */
  private PolicyDefinition policyDefinitionFailing;
  private PolicyDefinition policyDefinitionRecovered;
  private Policy policyRecovered;

  @Before
  public void setUp() {
    // Test logger events are held globally, so clearing them first keeps counts such as hasSize(2)
    // in the log tests limited to the current test.
    TestLoggerFactory.clearAll();
    logger = TestLoggerFactory.getTestLogger(DefaultPolicySetDeploymentService.class);
    ApiImplementation apiImplementation = mock(ApiImplementation.class);
    when(api.getImplementation()).thenReturn(apiImplementation);
    when(api.getKey()).thenReturn(API_KEY);
    Flow flow = mock(Flow.class);
    when(flow.getName()).thenReturn("appFlow");
    when(apiImplementation.getFlow()).thenReturn(flow);
    when(apiImplementation.getArtifactName()).thenReturn("test-app");
    when(apiImplementation.getApiKey()).thenReturn(API_KEY);
    // A mock whose get(API_KEY) returns the deep-stubbed api; any other key gets Mockito's default
    // empty Optional.
    apiService = mock(ApiService.class);
    when(apiService.get(API_KEY)).thenReturn(Optional.of(api));

    // Tracker, retrier and stores are created fresh for each test, so no deployed status or stored
    // definition carries over.
    policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
    executorLogger = new RunnableLoggerObserver();
    runnableRetrier = runnableRetrier(new GatewayConfiguration());
    policyStore = new DefaultPolicyStore(new EncryptedPropertiesSerializer());
    policyTemplateStore = new PolicyTemplateStore();
    // Builds the real chain: the multiplexing service, then the transactional service with
    // tracker, store and factory mock, then a DefaultPolicyDeployer writing to the same store.
    // Wrapping it in spy keeps that behaviour while recording calls for verify.
    policyDeploymentService = spy(new DefaultMultiplexingPolicyDeploymentService(apiService, policyDeploymentTracker,
        new DefaultTransactionalPolicyDeploymentService(policyDeploymentTracker, policyStore, policyFactory,
            new DefaultPolicyDeployer(policyStore, new PolicyNotificationListenerSuppliers(),
                new PolicyParametrizationFactory()))));

    // Must come after policyDeploymentService and runnableRetrier are set, because the helper
    // passes both fields to the constructor.
    policySetDeploymentService = policySetDeploymentService();

    PolicyConfiguration policyConfiguration = new PolicyConfiguration(Collections.emptyMap());
    PolicyConfiguration policyConfiguration2 = new PolicyConfiguration(Collections.emptyMap());
    updatedConfiguration = new PolicyConfiguration(Collections.singletonMap("key", "value"));
    // Definitions 1 and 2 differ only in id and share order 1 and an empty configuration; tests
    // derive updated or reordered variants from them by changing order and configuration.
    policyDefinition1 =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 1, policyConfiguration);
    policyDefinition2 =
        new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY, API_KEY, null, 1, policyConfiguration2);

    policyDefinitionFailing =
        new PolicyDefinition(POLICY_ID_FAILING, "", POLICY_TEMPLATE_KEY, API_KEY, null, 1, policyConfiguration);
    policyDefinitionRecovered =
        new PolicyDefinition(POLICY_ID_FAILING, "", POLICY_TEMPLATE_KEY_2, API_KEY, null, 1, policyConfiguration);

    template = mock(PolicyTemplate.class);
    when(template.getKey()).thenReturn(POLICY_TEMPLATE_KEY);
    policy1 = new Policy(template, policyDefinition1, RESOLVED_TEMPLATE);

    // Unlike template, a real PolicyTemplate with a descriptor named after POLICY_TEMPLATE_KEY and
    // a minimum Mule version of 4.4.0; it backs policy2 and policyRecovered.
    PolicyTemplate policyTemplate2 =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    policyTemplate2.getTemplateDescriptor().setMinMuleVersion(new MuleVersion("4.4.0"));
    policy2 = new Policy(policyTemplate2, policyDefinition2, RESOLVED_TEMPLATE);

    policyRecovered = new Policy(policyTemplate2, policyDefinitionRecovered, RESOLVED_TEMPLATE);

    // Stubs match by definition equality; setFactoryStatus resets them all, so tests that call it
    // lose the failing and recovered stubs made here.
    when(policyFactory.createFromPolicyDefinition(policyDefinition1)).thenReturn(policy1);
    when(policyFactory.createFromPolicyDefinition(policyDefinition2)).thenReturn(policy2);
    // The failing definition ends in a template asset error, the same exception type that
    // setFactoryStatus uses to simulate a download failure.
    when(policyFactory.createFromPolicyDefinition(policyDefinitionFailing))
        .thenThrow(new PolicyTemplateAssetException("Error processing policy template file for " + POLICY_TEMPLATE_KEY
            .getName(), null));
    when(policyFactory.createFromPolicyDefinition(policyDefinitionRecovered)).thenReturn(policyRecovered);
  }

  /**
   * Builds the service with the shared real tracker.
   */
  private DefaultPolicySetDeploymentService policySetDeploymentService() {
    return policySetDeploymentService(policyDeploymentTracker);
  }

  @Test
  public void newPoliciesInPolicySet() {
    // The tracker is empty, so both definitions are new; the helper runs the scheduled task so
    // both newPolicy calls happen before verify.
    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinition1, policyDefinition2), null));

    verify(policyDeploymentService).newPolicy(policyDefinition1);
    verify(policyDeploymentService).newPolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void onePolicyRemovedInPolicySet() {
    // Seeding the tracker stands for an earlier deployment; only definition 1 stays in the set, so
    // definition 2 must be removed and definition 1 left alone.
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));
    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinition1), null));

    verify(policyDeploymentService).removePolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void everyPolicyRemovedInPolicySet() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));
    // An empty set, not null, is how every tracked policy for the API is removed.
    policiesForApi(API_KEY, new PolicySet(Lists.<PolicyDefinition>newArrayList(), null));

    verify(policyDeploymentService).removePolicy(policyDefinition1);
    verify(policyDeploymentService).removePolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void onePolicyUpdatedInPolicySet() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));

    // Same id as policyDefinition2 with order 10 and a changed configuration; the factory is
    // stubbed for it because the spy passes the call on to the real chain.
    PolicyDefinition updatedPolicyDefinition =
        new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY, API_KEY, null, 10, updatedConfiguration);
    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition)).thenReturn(new Policy(template,
                                                                                                  updatedPolicyDefinition,
                                                                                                  RESOLVED_TEMPLATE));

    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinition1, updatedPolicyDefinition), null));
    verify(policyDeploymentService).updatePolicy(policyDefinition2, updatedPolicyDefinition);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void onePolicyReorderedInPolicySet() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));

    // Only the order differs (1 to 10) while the configuration is equal, which the test expects to
    // be a reorder rather than an update.
    PolicyDefinition updatedPolicyDefinition =
        new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY, API_KEY, null, 10, new PolicyConfiguration(emptyMap()));
    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition)).thenReturn(new Policy(template,
                                                                                                  updatedPolicyDefinition,
                                                                                                  RESOLVED_TEMPLATE));

    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinition1, updatedPolicyDefinition), null));
    verify(policyDeploymentService).reorderPolicy(policyDefinition2, updatedPolicyDefinition);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void everyPolicyReorderedInPolicySet() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));

    // Both orders change, to 10 and 11, with unchanged configuration, giving one reorder per
    // policy.
    PolicyDefinition updatedPolicyDefinition1 =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 10, new PolicyConfiguration(emptyMap()));
    PolicyDefinition updatedPolicyDefinition2 =
        new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY, API_KEY, null, 11, new PolicyConfiguration(emptyMap()));

    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition1))
        .thenReturn(new Policy(template, updatedPolicyDefinition1, RESOLVED_TEMPLATE));
    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition2))
        .thenReturn(new Policy(template, updatedPolicyDefinition2, RESOLVED_TEMPLATE));

    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(updatedPolicyDefinition1, updatedPolicyDefinition2), null));
    verify(policyDeploymentService).reorderPolicy(policyDefinition1, updatedPolicyDefinition1);
    verify(policyDeploymentService).reorderPolicy(policyDefinition2, updatedPolicyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void everyPolicyUpdatedInPolicySet() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));

    // Both orders and configurations change, so each policy is updated and none is reordered.
    PolicyDefinition updatedPolicyDefinition1 =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 10, updatedConfiguration);
    PolicyDefinition updatedPolicyDefinition2 =
        new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY, API_KEY, null, 11, updatedConfiguration);
    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition1))
        .thenReturn(new Policy(template, updatedPolicyDefinition1, RESOLVED_TEMPLATE));
    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition2))
        .thenReturn(new Policy(template, updatedPolicyDefinition2, RESOLVED_TEMPLATE));

    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(updatedPolicyDefinition1, updatedPolicyDefinition2), null));
    verify(policyDeploymentService).updatePolicy(policyDefinition1, updatedPolicyDefinition1);
    verify(policyDeploymentService).updatePolicy(policyDefinition2, updatedPolicyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void onePolicyUpdatedAndOneDeletedInPolicySet() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));

    // Definition 1 gets a new order and configuration while definition 2 is absent, giving one
    // update and one removal from a single set.
    PolicyDefinition updatedPolicyDefinition =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, 10, updatedConfiguration);
    when(policyFactory.createFromPolicyDefinition(updatedPolicyDefinition)).thenReturn(new Policy(template,
                                                                                                  updatedPolicyDefinition,
                                                                                                  RESOLVED_TEMPLATE));

    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(updatedPolicyDefinition), null));
    verify(policyDeploymentService).updatePolicy(policyDefinition1, updatedPolicyDefinition);
    verify(policyDeploymentService).removePolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void removeApi() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));
    // removeAll acts without a scheduled task, since no retryTask runs before verify; afterwards
    // the tracker holds no online statuses for the API.
    policySetDeploymentService.removeAll(API_KEY);

    verify(policyDeploymentService).removePolicy(policyDefinition1);
    verify(policyDeploymentService).removePolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);

    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(0));
  }

  @Test
  public void removeApiAndReAddIt() {
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition2)));
    policySetDeploymentService.removeAll(API_KEY);
    // After removeAll the tracker is empty, so definition 1 is treated as new even though it was
    // deployed before.
    policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinition1), null));

    verify(policyDeploymentService).newPolicy(policyDefinition1);
    verify(policyDeploymentService).removePolicy(policyDefinition1);
    verify(policyDeploymentService).removePolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void deploymentListenerWhenEveryPolicyIsOk() {
    // The listener hears of completion after the scheduled run and of removal after removeAll;
    // any() covers the third argument, whose value is not checked.
    policySetDeploymentService.addPolicyDeploymentListener(listener);
    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), null);
    policiesForApi(API_KEY, policySet);
    verify(listener).onPolicySetDeploymentCompleted(eq(API_KEY), eq(policySet), any());

    policySetDeploymentService.removeAll(API_KEY);
    verify(listener).onPoliciesRemoved(API_KEY);
  }

  @Test
  public void onRedeploymentStartListenersAreNotNotified() {
    // Only the key of the implementation is stubbed, which is all onApiRedeploymentStart reads in
    // this test.
    ApiImplementation implementation = mock(ApiImplementation.class);
    when(implementation.getApiKey()).thenReturn(API_KEY);

    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), null);
    policySetDeploymentService.addPolicyDeploymentListener(listener);
    // Definition 1 is already tracked as deployed, so policiesForApi finds nothing to change;
    // onApiRedeploymentStart then notifies removal and clears the tracker without calling
    // removePolicy on the deployment service.
    policyDeploymentTracker.policyDeployed(API_KEY, (successfulStatus(policyDefinition1)));
    policiesForApi(API_KEY, policySet);
    policySetDeploymentService.onApiRedeploymentStart(implementation);
    verify(listener).onPoliciesRemoved(API_KEY);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(0));
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void deploymentListenerWhenSomeErrorInPolicy() {
    // Definition 1 fails its template download and definition 2 succeeds; a partial result must
    // neither notify listeners nor remove the policy that did deploy.
    PolicySet policySet =
        policiesWithStatus(TEMPLATE_DOWNLOAD_FAILED, DEPLOYMENT_SUCCESS);

    setFactoryStatus(TEMPLATE_DOWNLOAD_FAILED, DEPLOYMENT_SUCCESS);

    policiesForApi(API_KEY, policySet);

    verify(policyDeploymentService).newPolicy(policyDefinition1);
    verify(policyDeploymentService).newPolicy(policyDefinition2);
    verify(policyDeploymentService, never()).removePolicy(policyDefinition1);
    verify(policyDeploymentService, never()).removePolicy(policyDefinition2);
    verifyNoInteractions(listener);

  }

  @Test
  public void policiesForApiScheduleTask() {
    // Called directly, without the helper: the work is only scheduled, so the deployment service
    // is untouched and exactly one task is recorded.
    policySetDeploymentService.policiesForApi(API_KEY, policiesWithStatus(DEPLOYMENT_SUCCESS, DEPLOYMENT_SUCCESS));

    verifyNoInteractions(policyDeploymentService);
    assertThat(executorLogger.scheduledTasks(), hasSize(1));
  }

  @Test
  public void retryWhenDownloadErrorPolicy() {
    PolicySet policySet =
        policiesWithStatus(TEMPLATE_DOWNLOAD_FAILED, DEPLOYMENT_SUCCESS);

    setFactoryStatus(TEMPLATE_DOWNLOAD_FAILED, DEPLOYMENT_SUCCESS);

    // Task 0 deploys both; definition 1 records a download failure through the stubbed answer,
    // which leads to task 1 being scheduled.
    policiesForApi(API_KEY, policySet);

    // Switches definition 1's answer to success before the retry runs.
    onDeploySetDeploymentStatus(policyDefinition1, DEPLOYMENT_SUCCESS);

    setFactoryStatus(DEPLOYMENT_SUCCESS, DEPLOYMENT_SUCCESS);

    // The retry deploys only definition 1 again, since definition 2 is tracked as successful; once
    // it succeeds the listener is notified and no further task appears, giving 2 tasks in all.
    retryTask(1).run();

    assertThat(executorLogger.scheduledTasks(), hasSize(2));

    verify(policyDeploymentService).newPolicy(policyDefinition2);
    verify(policyDeploymentService, times(2)).newPolicy(policyDefinition1);
    verify(listener).onPolicySetDeploymentCompleted(eq(API_KEY), eq(policySet), any());
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void retryWhenFatalErrorOnDeployment() {
    // The first onlinePolicyStatuses call throws an Error and later calls return an empty list,
    // simulating a fatal failure in one attempt.
    final PolicyDeploymentTracker mockTracker = mock(PolicyDeploymentTracker.class);
    doThrow(new InternalError()).doReturn(new ArrayList<>())
        .when(mockTracker)
        .onlinePolicyStatuses(API_KEY);
    // Rebuilt so that this test's service uses the mock tracker; the spy and retrier stay the
    // same.
    policySetDeploymentService = policySetDeploymentService(mockTracker);

    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), null);
    // Task 0 hits the error, so nothing is deployed.
    policiesForApi(API_KEY, policySet);

    verify(mockTracker).onlinePolicyStatuses(API_KEY);
    verifyNoInteractions(policyDeploymentService);

    // Scheduling the set again and running task 1 gives a pass that sees an empty tracker and
    // deploys definition 1 once; across the runs the tracker is queried three times.
    policySetDeploymentService.policiesForApi(API_KEY, policySet);

    retryTask(1).run();

    verify(mockTracker, times(3)).onlinePolicyStatuses(API_KEY);

    verify(policyDeploymentService).newPolicy(policyDefinition1);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void multipleRetriesAreRequiredForDownloadToBeSuccessful() {
    PolicySet policySet =
        policiesWithStatus(TEMPLATE_DOWNLOAD_FAILED, DEPLOYMENT_SUCCESS);
    policiesForApi(API_KEY, policySet);

    // Tasks 1 through 10 are retries that still fail, each one leading to the next being
    // scheduled.
    IntStream.range(1, 11).forEach(retryIndex -> retryTask(retryIndex).run());

    onDeploySetDeploymentStatus(policyDefinition1, DEPLOYMENT_SUCCESS);
    setFactoryStatus(DEPLOYMENT_SUCCESS, DEPLOYMENT_SUCCESS);

    // Task 11 succeeds: definition 1 was deployed 12 times (task 0 plus 11 retries), definition 2
    // once, and 12 tasks, indexes 0 to 11, were scheduled.
    retryTask(11).run();

    assertThat(executorLogger.scheduledTasks(), hasSize(12));

    verify(policyDeploymentService, never()).removePolicy(policyDefinition2);
    verify(policyDeploymentService).newPolicy(policyDefinition2);
    verify(policyDeploymentService, times(12)).newPolicy(policyDefinition1);
    verify(listener).onPolicySetDeploymentCompleted(eq(API_KEY), eq(policySet), any());
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void differentPoliciesRecoversAtDifferentSpeeds() {
    PolicySet policySet =
        policiesWithStatus(TEMPLATE_DOWNLOAD_FAILED, TEMPLATE_DOWNLOAD_FAILED);

    policiesForApi(API_KEY, policySet);

    // Ten retries with both templates still failing.
    IntStream.range(1, 11).forEach(retryIndex -> retryTask(retryIndex).run());

    onDeploySetDeploymentStatus(policyDefinition1, DEPLOYMENT_SUCCESS);
    setFactoryStatus(DEPLOYMENT_SUCCESS, TEMPLATE_DOWNLOAD_FAILED);

    // Definition 1 succeeds at task 11 and is not retried after that; definition 2 keeps failing
    // through task 20, so the listener stays silent.
    IntStream.range(11, 21).forEach(retryIndex -> retryTask(retryIndex).run());

    verifyNoInteractions(listener);

    onDeploySetDeploymentStatus(policyDefinition2, DEPLOYMENT_SUCCESS);
    setFactoryStatus(DEPLOYMENT_SUCCESS, DEPLOYMENT_SUCCESS);

    // Task 21 completes the set: definition 1 ran in tasks 0 to 11 (12 calls), definition 2 in
    // tasks 0 to 21 (22 calls), and 22 tasks were scheduled.
    retryTask(21).run();

    assertThat(executorLogger.scheduledTasks(), hasSize(22));

    verify(policyDeploymentService, times(12)).newPolicy(policyDefinition1);
    verify(policyDeploymentService, times(22)).newPolicy(policyDefinition2);
    verify(listener).onPolicySetDeploymentCompleted(eq(API_KEY), eq(policySet), any());
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void logWhenSomeTemplateFailsToBeDownloaded() {
    // Both definitions fail; the service logs the set with its PLATFORM origin shown as Platform,
    // then one download-failure line listing both names.
    policiesForApi(API_KEY, policiesWithStatus(TEMPLATE_DOWNLOAD_FAILED, TEMPLATE_DOWNLOAD_FAILED));
    setFactoryStatus(TEMPLATE_DOWNLOAD_FAILED, TEMPLATE_DOWNLOAD_FAILED);

    List<String> policiesNames = new ArrayList<>();
    policiesNames.add(policyDefinition1.getName());
    policiesNames.add(policyDefinition2.getName());

    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(DEBUG, "Deploying policies {} from {} to API {}",
                                           policiesNames, "Platform", API_KEY)));
    assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(Level.DEBUG,
                                                                                "Template download failed for API {} - Policies {}.",
                                                                                API_KEY, policiesNames)));
  }

  @Test
  public void exceptionOnListenerDoesNotBlockOtherListeners() {
    PolicySetDeploymentListener listener2 = mock(PolicySetDeploymentListener.class);
    // Both callbacks of the first listener throw, yet the second listener must still receive each
    // one.
    doThrow(new RuntimeException()).when(listener).onPolicySetDeploymentCompleted(any(), any(), any());
    doThrow(new RuntimeException()).when(listener).onPoliciesRemoved(any());
    policySetDeploymentService.addPolicyDeploymentListener(listener);
    policySetDeploymentService.addPolicyDeploymentListener(listener2);

    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), null);
    policiesForApi(API_KEY, policySet);
    verify(listener).onPolicySetDeploymentCompleted(eq(API_KEY), eq(policySet), any());
    verify(listener2).onPolicySetDeploymentCompleted(eq(API_KEY), eq(policySet), any());

    policySetDeploymentService.removeAll(API_KEY);
    verify(listener).onPoliciesRemoved(API_KEY);
    verify(listener2).onPoliciesRemoved(API_KEY);
  }

  @Test
  public void conciliatePolicies() {
    // conciliatePolicies makes the store hold exactly the given list for the API: definition 1 is
    // dropped and definition 2 stored.
    policyStore.store(policyDefinition1);
    policySetDeploymentService.conciliatePolicies(API_KEY, Lists.newArrayList(policyDefinition2));
    assertThat(policyStore.load(), hasSize(1));
    assertThat(policyStore.load().get(0), is(policyDefinition2));
  }

  @Test
  public void conciliateUpdatedPolicy() {
    policyStore.store(policyDefinition1);
    // Same id as definition 1 with order 15; the stored copy must be replaced by the new one
    // rather than kept beside it.
    final int differentOrder = 15;
    PolicyDefinition policyDefinition1Updated =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null, differentOrder,
                             new PolicyConfiguration(Collections.emptyMap()));
    policySetDeploymentService.conciliatePolicies(API_KEY, Lists.newArrayList(policyDefinition1Updated));
    assertThat(policyStore.load(), hasSize(1));
    assertThat(policyStore.load().get(0), is(policyDefinition1Updated));
  }

  @Test
  public void initApiDeploysOfflineStoredPolicies() throws URISyntaxException, IOException {
    // Must equal the definition read from the copied JSON file, so the verify on the spy below
    // matches it.
    OfflinePolicyDefinition offlinePolicyDefinition =
        new OfflinePolicyDefinition("offline-single-api-definition", POLICY_TEMPLATE_KEY, API_KEY, null, 1,
                                    new PolicyConfiguration(Collections.emptyMap()));
    // Definition 1 in the store is not deployed by onApiDeploymentSuccess; only the offline
    // definition reaches newPolicy.
    policyStore.store(policyDefinition1);

    final File definitionFile = definitionFile();

    // Places the JSON file in the folder PolicyFolders gives for offline policies, where API
    // deployment looks for them.
    FileUtils.copyFileToDirectory(definitionFile, PolicyFolders.getOfflinePoliciesFolder());
    // A local mock that shadows the field; only its key is needed here.
    Api api = mock(Api.class);
    when(api.getKey()).thenReturn(API_KEY);

    Policy offlinePolicy = new Policy(this.template, offlinePolicyDefinition, RESOLVED_TEMPLATE);
    when(policyFactory.createFromPolicyDefinition(offlinePolicyDefinition)).thenReturn(offlinePolicy);
    policySetDeploymentService.onApiDeploymentSuccess(api);
    verify(policyDeploymentService).newPolicy(offlinePolicyDefinition);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void deployPolicyFailsWhenDownloadingTemplate() {
    // A template asset error from the factory is recorded as a failed download, not as a
    // deployment success.
    PolicyTemplateAssetException exception = new PolicyTemplateAssetException("", new RuntimeException());
    when(policyFactory.createFromPolicyDefinition(policyDefinition1)).thenThrow(exception);
    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), null);
    policiesForApi(API_KEY, policySet);

    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isDeploymentSuccess(),
               is(false));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isTemplateDownloadFailed(),
               is(true));
  }

  @Test
  public void deployPolicyWithMissingTemplateStillStoresPolicy() throws PolicyTemplateResolverException {
    // A resolver error also leaves a non-successful status, but it is not counted as a download
    // failure.
    PolicyTemplateResolverException exception = new PolicyTemplateResolverException("", new RuntimeException());
    when(policyFactory.createFromPolicyDefinition(policyDefinition1)).thenThrow(exception);
    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), null);
    policiesForApi(API_KEY, policySet);
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isDeploymentSuccess(),
               is(false));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isTemplateDownloadFailed(),
               is(false));
    verifyNoInteractions(policyManager);
  }

  @Test
  public void deployPolicyThrowingIllegalStateExceptionLogsException() throws PolicyTemplateResolverException {
    IllegalStateException exception =
        new IllegalStateException(
                                  "More than one directory under "
                                      + "~/runtimePath/.mule/policy-templates/wrongPolicy/META-INF/maven "
                                      + "so pom.xml file for artifact in folder "
                                      + "~/runtimePath/.mule/policy-templates/wrongPolicy could not be found");
    // A runtime error that is not about templates, thrown while building the policy, is recorded
    // as a deployment failure.
    when(policyFactory.createFromPolicyDefinition(policyDefinition1)).thenThrow(exception);

    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1), PolicySetOrigin.PLATFORM);
    policiesForApi(API_KEY, policySet);

    List<String> policiesNames = Arrays.asList(policyDefinition1.getName());

    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(1));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isDeploymentFailed(),
               is(true));

    // The set service logs only the debug line; the error itself is logged by the transactional
    // service, naming the artifact test-app stubbed in setUp.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));

    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(DEBUG, "Deploying policies {} from {} to API {}",
                                           policiesNames, "Platform", API_KEY)));

    TestLogger defaultPolicyDeployerLogger = TestLoggerFactory.getTestLogger(DefaultTransactionalPolicyDeploymentService.class);
    assertThat(defaultPolicyDeployerLogger.getAllLoggingEvents(), hasSize(1));
    assertThat(defaultPolicyDeployerLogger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(ERROR, exception,
                                           "Error deploying policy " + policiesNames.get(0) + " to application test-app")));

    verify(policyDeploymentService).newPolicy(policyDefinition1);
  }

  @Test
  public void twoPoliciesOneAppliedOneThrowingIllegalStateExceptionIsNotAppliedAndIsLogged()
      throws PolicyTemplateResolverException {
    IllegalStateException exception =
        new IllegalStateException(
                                  "More than one directory under "
                                      + "~/runtimePath/.mule/policy-templates/wrongPolicy/META-INF/maven "
                                      + "so pom.xml file for artifact in folder "
                                      + "~/runtimePath/.mule/policy-templates/wrongPolicy could not be found");
    // Definition 1 fails with the same error while definition 2 deploys; the tracker returns
    // statuses in set order, so the failed one comes first.
    when(policyFactory.createFromPolicyDefinition(policyDefinition1)).thenThrow(exception);
    when(policyFactory.createFromPolicyDefinition(policyDefinition2)).thenReturn(policy2);

    PolicySet policySet = new PolicySet(Lists.newArrayList(policyDefinition1, policyDefinition2), PolicySetOrigin.PLATFORM);
    policiesForApi(API_KEY, policySet);

    List<String> policiesNames = Arrays.asList(policyDefinition1.getName(), policyDefinition2.getName());

    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(2));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isDeploymentFailed(),
               is(true));
    assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(1).getLatestPolicyStatus().isDeploymentFailed(),
               is(false));

    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(DEBUG, "Deploying policies {} from {} to API {}", policiesNames, "Platform",
                                           API_KEY)));

    TestLogger defaultPolicyDeployerLogger = TestLoggerFactory.getTestLogger(DefaultPolicyDeployer.class);
    TestLogger transactionalPolicyDeployerLogger =
        TestLoggerFactory
            .getTestLogger(DefaultTransactionalPolicyDeploymentService.class);

    // The deployer logs two lines for the one policy it applies, DEBUG before and INFO after, each
    // with the template version and the api mock.
    assertThat(defaultPolicyDeployerLogger.getAllLoggingEvents(), hasSize(2));
    assertThat(transactionalPolicyDeployerLogger.getAllLoggingEvents(), hasSize(1));
    assertThat(transactionalPolicyDeployerLogger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(ERROR, exception,
                                           "Error deploying policy " + policiesNames.get(0) + " to application test-app")));

    assertThat(defaultPolicyDeployerLogger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(DEBUG, "Applying policy {} {} to {} in application {}",
                                           policyDefinition2.getName(),
                                           String.format("version %s", policyDefinition2.getTemplateKey().getVersion()), api,
                                           "test-app")));

    assertThat(defaultPolicyDeployerLogger.getAllLoggingEvents().get(1),
               logMatches(new LoggingEvent(INFO, "Applied policy {} {} to {} in application {}", policyDefinition2.getName(),
                                           String.format("version %s", policyDefinition2.getTemplateKey().getVersion()), api,
                                           "test-app")));

    verify(policyDeploymentService).newPolicy(policyDefinition1);
    verify(policyDeploymentService).newPolicy(policyDefinition2);
    verifyNoMoreInteractions(policyDeploymentService);
  }

  @Test
  public void cleanUnusedTemplatesRemovesTemplatesNotBeingReferenced() throws IOException {

    // Stores yaml and jar for two template keys and adds a file to each extracted jar folder, so
    // all three asset kinds exist for both keys.
    policyTemplateStore.storeYaml(POLICY_TEMPLATE_KEY, IOUtils.toInputStream("some-yaml", Charset.defaultCharset()));
    policyTemplateStore.storeJar(POLICY_TEMPLATE_KEY, IOUtils.toInputStream("some-jar", Charset.defaultCharset()));
    policyTemplateStore.storeYaml(POLICY_TEMPLATE_KEY_2, IOUtils.toInputStream("some-yaml", Charset.defaultCharset()));
    policyTemplateStore.storeJar(POLICY_TEMPLATE_KEY_2, IOUtils.toInputStream("some-jar", Charset.defaultCharset()));

    PolicyTemplateAssets templateAssets1 = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
    PolicyTemplateAssets templateAssets2 = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY_2);
    FileUtils.writeStringToFile(new File(templateAssets1.getTemplateExtractedJarFolder(), "some-file"), "some-content",
                                Charset.defaultCharset());
    FileUtils.writeStringToFile(new File(templateAssets2.getTemplateExtractedJarFolder(), "some-file"), "some-content",
                                Charset.defaultCharset());


    // Only definition 1, using POLICY_TEMPLATE_KEY, is stored, so POLICY_TEMPLATE_KEY_2 counts as
    // unused and all three of its assets must be deleted.
    policyStore.store(policyDefinition1);
    policySetDeploymentService.cleanUnusedTemplates();

    List<PolicyTemplateAssets> allTemplateAssets = policyTemplateStore.getAllTemplateAssets();
    assertThat(allTemplateAssets, hasSize(1));

    assertThat(allTemplateAssets.get(0).getTemplateName(), is(POLICY_TEMPLATE_KEY.getName()));
    assertThat(allTemplateAssets.get(0).getTemplateJarFile().exists(), is(true));
    assertThat(allTemplateAssets.get(0).getTemplateYamlFile().exists(), is(true));
    assertThat(allTemplateAssets.get(0).getTemplateExtractedJarFolder().exists(), is(true));

    assertThat(templateAssets2.getTemplateJarFile().exists(), is(false));
    assertThat(templateAssets2.getTemplateYamlFile().exists(), is(false));
    assertThat(templateAssets2.getTemplateExtractedJarFolder().exists(), is(false));

  }

  @Test
  public void cleanUnusedTemplatesRemovesTemplateWithOnlyJarPresent() throws IOException {
    // A jar and an extracted folder without yaml still count as a template and are removed, since
    // no policy is stored.
    policyTemplateStore.storeJar(POLICY_TEMPLATE_KEY, IOUtils.toInputStream("some-jar", Charset.defaultCharset()));
    PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
    FileUtils.writeStringToFile(new File(templateAssets.getTemplateExtractedJarFolder(), "some-file"), "some-content",
                                Charset.defaultCharset());

    policySetDeploymentService.cleanUnusedTemplates();

    List<PolicyTemplateAssets> allTemplateAssets = policyTemplateStore.getAllTemplateAssets();
    assertThat(allTemplateAssets, empty());

    assertThat(templateAssets.getTemplateJarFile().exists(), is(false));
    assertThat(templateAssets.getTemplateYamlFile().exists(), is(false));
    assertThat(templateAssets.getTemplateExtractedJarFolder().exists(), is(false));

  }

  @Test
  public void cleanUnusedTemplatesRemovesTemplateWithOnlyExplodedFolderPresent() throws IOException {
    // Asking for assets returns their paths even though nothing was stored; only the extracted
    // folder is created, and cleanup must still find and delete it.
    PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(POLICY_TEMPLATE_KEY);
    FileUtils.writeStringToFile(new File(templateAssets.getTemplateExtractedJarFolder(), "some-file"), "some-content",
                                Charset.defaultCharset());

    policySetDeploymentService.cleanUnusedTemplates();

    List<PolicyTemplateAssets> allTemplateAssets = policyTemplateStore.getAllTemplateAssets();
    assertThat(allTemplateAssets, empty());


    assertThat(templateAssets.getTemplateJarFile().exists(), is(false));
    assertThat(templateAssets.getTemplateYamlFile().exists(), is(false));
    assertThat(templateAssets.getTemplateExtractedJarFolder().exists(), is(false));
  }

  @Test
  public void recoverWithDifferentTemplate() {

    // Both sets are scheduled before either runs; tasks 0 and 1 then run in order, and the
    // recovered definition, with the same id, leaves one successful applied status.
    policySetDeploymentService
        .policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinitionFailing), null));

    policySetDeploymentService.policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinitionRecovered), null));

    retryTask(0).run();
    retryTask(1).run();

    assertThat(policyDeploymentTracker.policyStatuses(API_KEY).size(), is(1));
    assertThat(policyDeploymentTracker.policyStatuses(API_KEY).get(0).getAppliedPolicyStatus().get()
        .isDeploymentSuccess(), is(true));
  }

  @Test
  public void invalidTemplateReceived() {

    // Reverse order: the good definition first, then one whose template fails. The applied status
    // stays successful while the latest status records the failed download, so the bad update does
    // not undo the deployed policy.
    policySetDeploymentService.policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinitionRecovered), null));

    policySetDeploymentService
        .policiesForApi(API_KEY, new PolicySet(Lists.newArrayList(policyDefinitionFailing), null));

    retryTask(0).run();
    retryTask(1).run();

    assertThat(policyDeploymentTracker.policyStatuses(API_KEY).size(), is(1));
    assertThat(policyDeploymentTracker.policyStatuses(API_KEY).get(0).getAppliedPolicyStatus().get()
        .isDeploymentSuccess(), is(true));
    assertThat(policyDeploymentTracker.policyStatuses(API_KEY).get(0).getLatestPolicyStatus().isTemplateDownloadFailed(),
               is(true));
  }



  /**
   * Each service built here shares runnableRetrier, the spy, both stores and apiService, and gets
   * its own ReentrantLock.
   */
  private DefaultPolicySetDeploymentService policySetDeploymentService(PolicyDeploymentTracker policyDeploymentTracker) {
    return new DefaultPolicySetDeploymentService(runnableRetrier, policyDeploymentService, policyDeploymentTracker,
                                                 policyStore, policyTemplateStore, apiService, new ReentrantLock());
  }


  /**
   * Stubs the spy and the factory for both definitions with the given outcomes and registers
   * listener, then returns both definitions as a PLATFORM set.
   */
  private PolicySet policiesWithStatus(DeploymentStatus policy1Status,
                                       DeploymentStatus policy2Status) {

    onDeploySetDeploymentStatus(policyDefinition1, policy1Status);
    onDeploySetDeploymentStatus(policyDefinition2, policy2Status);

    setFactoryStatus(policy1Status, policy2Status);

    policySetDeploymentService.addPolicyDeploymentListener(listener);
    return new PolicySet(Lists.newArrayList(policyDefinition1, policyDefinition2), PolicySetOrigin.PLATFORM);
  }

  /**
   * TEMPLATE_DOWNLOAD_FAILED maps to an empty Optional, which makes the factory throw; any other
   * status returns the prepared policy.
   */
  private void setFactoryStatus(DeploymentStatus policy1Status, DeploymentStatus policy2Status) {
    setFactoryStatus(new Pair(policyDefinition1,
                              policy1Status.equals(TEMPLATE_DOWNLOAD_FAILED) ? Optional.empty() : Optional.of(policy1)),
                     new Pair(policyDefinition2,
                              policy2Status.equals(TEMPLATE_DOWNLOAD_FAILED) ? Optional.empty() : Optional.of(policy2)));
  }

  /**
   * Resets the factory mock first, dropping every earlier stub including those from setUp, then
   * stubs each pair in turn.
   */
  private void setFactoryStatus(Pair<PolicyDefinition, Optional<Policy>>... policies) {
    Mockito.reset(policyFactory);

    for (Pair<PolicyDefinition, Optional<Policy>> policy : policies) {
      if (policy.getSecond().isPresent()) {
        when(policyFactory.createFromPolicyDefinition(policy.getFirst())).thenReturn(policy.getSecond().get());
      } else {
        when(policyFactory.createFromPolicyDefinition(policy.getFirst()))
            .thenThrow(new PolicyTemplateAssetException("Template download failed ;P", new Exception()));
      }
    }
  }

  /**
   * Replaces the spy's real newPolicy for this definition with an answer that clears the tracker
   * entry for its id and records the given status, so tests can change a retry's outcome without
   * the real chain. removePolicy likewise only clears the tracker entry.
   */
  private void onDeploySetDeploymentStatus(PolicyDefinition policyDefinition1, DeploymentStatus deploymentStatus) {
    doAnswer(invocation -> {
      policyDeploymentTracker.policyRemoved(API_KEY, policyDefinition1.getId());

      policyDeploymentTracker.policyDeployed(API_KEY, policyApplied(policyDefinition1, deploymentStatus));
      return null;
    }).when(policyDeploymentService).newPolicy(policyDefinition1);

    doAnswer(invocation -> {
      policyDeploymentTracker.policyRemoved(API_KEY, policyDefinition1.getId());
      return null;
    }).when(policyDeploymentService).removePolicy(policyDefinition1);
  }

  /**
   * Schedules the set and runs the task at index 0, which is this set's first attempt when nothing
   * was scheduled earlier in the test; later tasks wait until retryTask runs them.
   */
  private void policiesForApi(ApiKey API_KEY, PolicySet policySet) {
    policySetDeploymentService
        .policiesForApi(API_KEY, policySet);
    retryTask(0).run();
  }

  /**
   * Outage status codes and the backoff flag come from a default GatewayConfiguration; the
   * scheduler uses the observed executor with zero delay, and tests run the recorded tasks through
   * retryTask.
   */
  private BackoffRunnableRetrier<ApiKey> runnableRetrier(GatewayConfiguration gatewayConfiguration) {
    return new Builder("policy-deployment-service", gatewayConfiguration.platformClient().getOutagesStatusCodes(),
                       gatewayConfiguration.platformClient().backoffEnabled())
                           .retryUntilNewSchedule()
                           .scheduler(backoffSchedulerFactory(), zeroDelayOnScheduling())
                           .build();
  }

  /**
   * Status built from a definition alone, used to seed the tracker as if the definition were
   * already deployed.
   */
  private PolicyDeploymentStatus successfulStatus(final PolicyDefinition definition) {
    return new PolicyDeploymentStatus(new PolicyDefinitionDeploymentStatus(definition));
  }

  /**
   * Wraps an executor that reports each scheduled task to executorLogger, so tests can count tasks
   * and run them.
   */
  private BackoffSchedulerFactory backoffSchedulerFactory() {
    return new FixedExecutorBackoffSchedulerFactory(new ObservableScheduledExecutorService(executorLogger));
  }

  /**
   * Loads the offline definition JSON from the test classpath.
   */
  private File definitionFile() throws URISyntaxException {
    return new File(getClass().getResource("/json/offline-single-api-definition.json").toURI());
  }

  /**
   * Tasks are listed in scheduling order: index 0 is the first attempt and each later index is a
   * retry or a newly scheduled set.
   */
  private Runnable retryTask(int index) {
    return executorLogger.scheduledTasks().get(index).runnable();
  }

}
