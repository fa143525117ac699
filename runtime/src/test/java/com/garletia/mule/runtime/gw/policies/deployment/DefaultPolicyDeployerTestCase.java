/*
 * Exercises policy deployment and undeployment through
 * DefaultTransactionalPolicyDeploymentService, wired to a real DefaultPolicyDeploymentTracker and
 * a real DefaultPolicyDeployer. The policy store, policy factory, parametrization factory and the
 * application's policy manager are Mockito mocks. On deploy, the mocked factory turns the
 * definition into a Policy, and the deployer gets a parametrization and hands it to the policy
 * manager. The outcome is read back from tracker statuses, store calls, listener notifications and
 * the deployer's captured log events. Undeploy tests seed the tracker directly, then reset the
 * listener so only removal notifications are counted.
 */
package com.garletia.mule.runtime.gw.policies.deployment;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static java.lang.String.format;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static uk.org.lidalia.slf4jext.Level.DEBUG;
import static uk.org.lidalia.slf4jext.Level.INFO;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.EmptyPolicySpecification;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.policies.service.DefaultTransactionalPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentListener;
import com.garletia.mule.runtime.gw.policies.service.TransactionalPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.deployment.model.api.policy.PolicyRegistrationException;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.policy.api.PolicyPointcut;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

@RunWith(MockitoJUnitRunner.class)
public class DefaultPolicyDeployerTestCase extends AbstractMuleTestCase {

    /**
     * Only used as the third Policy constructor argument, and no test asserts on it.
     */
    private static final String RESOLVED_TEMPLATE = "resolvedTemplate";

    /**
     * Points the mule.home system property at a temporary folder for each test.
     */
    @Rule
    public SystemPropertyTemporaryFolder temporaryFolder = new SystemPropertyTemporaryFolder("mule.home");

    @Rule
    public TestRule chain = RuleChain.outerRule(new LogCleanup());

    @Mock
    private Api api;

    /**
     * Deep stubs let setUp stub application.getArtifactClassLoader().getClassLoader() in one chain
     * without mocking the intermediate class loader object.
     */
    @Mock(answer = RETURNS_DEEP_STUBS)
    private Application application;

    @Mock
    private ApplicationPolicyManager policyManager;

    @Mock
    private PolicyParametrizationFactory policyParametrizationFactory;

    @Mock
    private PolicyStore policyStore;

    /**
     * Built fresh in setUp so tests can verify against the exact instances the code under test
     * received.
     */
    private PolicyTemplateDescriptor templateDescriptor;
    private PolicyParametrization policyParametrization;

    private Policy policy;
    private PolicyDefinition policyDefinition;

    /**
     * A real tracker rather than a mock, so tests can query its online statuses after deploy or
     * undeploy.
     */
    private DefaultPolicyDeploymentTracker policyDeploymentTracker;
    private PolicyDeploymentListener policyDeploymentListener;

    private ApiImplementation apiImplementation;
    private TransactionalPolicyDeploymentService transactionalPolicyDeployer;
    private TestLogger logger;
    private PolicyFactory policyFactory;

    @Before
    public void setUp() throws PolicyTemplateResolverException {
        PolicyTemplate template = mock(PolicyTemplate.class);
        Flow flow = mock(Flow.class);

        // This exact definition is the argument of the policyFactory stub below, and Mockito
        // matches it with equals. Deploy calls must therefore pass this definition, or an equal
        // one, to get the prepared Policy back.
        policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Collections.emptyList(), 1,
                                                                 new PolicyConfiguration(Collections.emptyMap()));
        policyFactory = mock(PolicyFactory.class);
        policy = new Policy(template, policyDefinition, RESOLVED_TEMPLATE);

        when(policyFactory.createFromPolicyDefinition(policyDefinition)).thenReturn(policy);

        // Binds API_KEY to the deep-stubbed application, and it is what api.getImplementation()
        // returns.
        apiImplementation = new ApiImplementation(API_KEY, application, flow, false);
        policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
        // The listener is registered with the tracker, so it sees every notification the tracker
        // sends, including those caused by direct seeding in the undeploy tests.
        policyDeploymentListener = mock(PolicyDeploymentListener.class);
        policyDeploymentTracker.addPolicyDeploymentListener(policyDeploymentListener);

        policyParametrization = new PolicyParametrization("id", mock(PolicyPointcut.class), 1,
                                                          Collections.emptyMap(), mock(File.class), Collections.emptyList());
        // Matches any six arguments, so whatever the deployer passes, it receives this one
        // parametrization, which deployPolicy then expects to reach addPolicy.
        when(policyParametrizationFactory.create(any(), any(), any(), any(), any(), any()))
                .thenReturn(policyParametrization);

        // The deployer shares the mocked store with the transactional service, so store
        // verifications do not tell which of the two made a call.
        PolicyDeployer defaultPolicyDeployer = new DefaultPolicyDeployer(policyStore, new PolicyNotificationListenerSuppliers(), policyParametrizationFactory);

        transactionalPolicyDeployer = new DefaultTransactionalPolicyDeploymentService(policyDeploymentTracker,
                                                                                      policyStore, policyFactory, defaultPolicyDeployer);

        templateDescriptor = new PolicyTemplateDescriptor("name");

        when(api.getImplementation()).thenReturn(apiImplementation);
        when(api.getKey()).thenReturn(API_KEY);
        // Routes the deployer to the mocked policy manager, whose addPolicy and removePolicy calls
        // the tests stub and verify.
        when(application.getPolicyManager()).thenReturn(policyManager);
        when(template.getTemplateDescriptor()).thenReturn(templateDescriptor);
        when(template.getPolicySpecification()).thenReturn(new EmptyPolicySpecification());
        // Hands the code under test the current thread's context class loader instead of a
        // deep-stub mock.
        when(application.getArtifactClassLoader().getClassLoader())
                .thenReturn(Thread.currentThread().getContextClassLoader());

        // Captures events logged through DefaultPolicyDeployer's logger so tests can count and
        // match them.
        this.logger = TestLoggerFactory.getTestLogger(DefaultPolicyDeployer.class);
    }

    /**
     * A successful deploy must leave one online status for API_KEY, marked successful and not as a
     * failed template download. It must also store the policy, clear an earlier deployment
     * failure, log exactly two events and notify the listener once.
     */
    @Test
    public void deployPolicy() throws PolicyRegistrationException {
        transactionalPolicyDeployer.deploy(policyDefinition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(1));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isDeploymentSuccess(), is(true));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isTemplateDownloadFailed(), is(false));

        verify(policyManager).addPolicy(templateDescriptor, policyParametrization);
        verify(policyStore).store(policy);
        verify(policyStore).cleanDeploymentFailure(policyDefinition, API_KEY);

        assertThat("Log lines size does not match", logger.getAllLoggingEvents(), hasSize(2));
        // Events are matched in order, DEBUG first and then INFO. Their placeholders are the
        // policy name, "version " plus the template key's version, the api and the
        // implementation's artifact name.
        assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG, "Applying policy {} {} to {} in application {}",
                                                                                    policyDefinition.getName(), format("version %s", policyDefinition.getTemplateKey().getVersion()), api, api.getImplementation().getArtifactName())));
        assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(INFO, "Applied policy {} {} to {} in application {}",
                                                                                    policyDefinition.getName(), format("version %s", policyDefinition.getTemplateKey().getVersion()), api, api.getImplementation().getArtifactName())));

        // The expected status is a freshly built object compared with eq, so this relies on
        // PolicyDeploymentStatus equality by value.
        verify(policyDeploymentListener).policyDeployed(eq(API_KEY), eq(successfulStatus(policyDefinition)));

        verifyNoMoreInteractions(policyDeploymentListener);
    }

    /**
     * When addPolicy throws, the status is still tracked but marked unsuccessful, the policy is
     * still stored, and the thrown exception is recorded as a deployment failure for the API key.
     */
    @Test
    public void deployPolicyFails() throws PolicyRegistrationException {
        // Null arguments are enough, since this instance is only matched again in the
        // storeDeploymentFailure verification.
        PolicyRegistrationException exception = new PolicyRegistrationException(null, null);
        doThrow(exception).when(policyManager).addPolicy(any(), any());

        transactionalPolicyDeployer.deploy(policyDefinition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), hasSize(1));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isDeploymentSuccess(), is(false));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY).get(0).getLatestPolicyStatus().isTemplateDownloadFailed(), is(false));
        verify(policyManager).addPolicy(templateDescriptor, policyParametrization);
        verify(policyStore).store(policy);
        verify(policyStore).storeDeploymentFailure(policyDefinition, apiImplementation.getApiKey(), exception);
    }

    @Test
    public void undeployPolicy() {
        // Seeding the tracker notifies the listener with policyDeployed. The reset drops that call
        // so the later verifications only see what undeploy triggers.
        PolicyDeploymentStatus status = successfulStatus(policyDefinition);
        policyDeploymentTracker.policyDeployed(API_KEY, status);
        reset(policyDeploymentListener);

        // Reports a successful removal from the application's policy manager.
        when(policyManager.removePolicy(any())).thenReturn(true);

        transactionalPolicyDeployer.undeploy(policyDefinition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), is(empty()));
        // With no other API key tracking the definition, the stored policy is removed by its name.
        verify(policyStore).remove(policyDefinition.getName());
        verify(policyDeploymentListener).policyRemoved(eq(API_KEY), eq(status));

        verifyNoMoreInteractions(policyDeploymentListener);
    }

    @Test
    public void undeployPolicyWithMultipleDeployments() {
        // The same status is tracked under two API keys. Undeploying for API_KEY must drop only
        // that entry and leave the store untouched while API_KEY_2 still tracks the definition.
        PolicyDeploymentStatus status = successfulStatus(policyDefinition);
        policyDeploymentTracker.policyDeployed(API_KEY, status);
        policyDeploymentTracker.policyDeployed(API_KEY_2, status);

        reset(policyDeploymentListener);

        when(policyManager.removePolicy(any())).thenReturn(true);

        transactionalPolicyDeployer.undeploy(policyDefinition, api);

        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY), is(empty()));
        assertThat(policyDeploymentTracker.onlinePolicyStatuses(API_KEY_2), hasSize(1));

        verifyNoInteractions(policyStore);
        verify(policyDeploymentListener).policyRemoved(eq(API_KEY), eq(status));
        verifyNoMoreInteractions(policyDeploymentListener);
    }

    @Test
    public void undeployNotDeployedPolicy() {
        // Nothing was seeded and removePolicy is unstubbed, so the mock returns Mockito's default
        // of false. The store removal still happens, and the listener hears nothing.
        transactionalPolicyDeployer.undeploy(policyDefinition, api);

        verify(policyStore).remove(policyDefinition.getName());
        verifyNoMoreInteractions(policyDeploymentListener);
    }

    /**
     * Wraps the definition in a PolicyDefinitionDeploymentStatus and then a
     * PolicyDeploymentStatus. Tests use the result both to seed the tracker and as the expected
     * value in listener verifications.
     */
    private PolicyDeploymentStatus successfulStatus(PolicyDefinition definition) {
        return new PolicyDeploymentStatus(new PolicyDefinitionDeploymentStatus(definition));
    }
}
