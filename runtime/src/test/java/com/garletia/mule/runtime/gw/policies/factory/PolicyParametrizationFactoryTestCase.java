/*
 * Tests the parametrization factory, which turns a Policy, an ApiImplementation, a config File and
 * notification listeners into the PolicyParametrization the runtime applies. Each test follows the
 * same steps: it builds a PolicyDefinition and a PolicyTemplate, wraps them in a Policy, calls
 * create, then checks the id, order, config, parameters and listeners of the result. The pointcut
 * is checked by calling matches on synthetic HTTP and non-HTTP parameters, through the private
 * assert helpers at the bottom. Some tests also check the DEBUG events the factory writes to its
 * TestLogger, by count and by position.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.RESOURCE_POINTCUTS;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.listenerPointcutParameters;
import static com.garletia.mule.runtime.gw.policies.pointcut.PointcutTestUtils.nonHttpPointcutParameters;
import static java.util.Collections.emptyMap;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static uk.org.lidalia.slf4jext.Level.DEBUG;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.google.common.collect.ImmutableMap;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut;
import com.garletia.mule.runtime.gw.policies.pointcut.HttpHeaderPointcut;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.resolver.PolicyTemplateResolver;

import io.qameta.allure.Issue;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.policy.api.PolicyPointcut;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

@RunWith(MockitoJUnitRunner.class)
public class PolicyParametrizationFactoryTestCase extends AbstractMuleTestCase {

  private static final String FLOW_NAME = "flowName";
  private static final String INVALID_FLOW_NAME = "invalidFlowName";
  /**
   * This key is read from the parametrization parameters, and also set in the policy configuration
   * by the two isWsdlEndpoint tests.
   */
  private static final String IS_WSDL_ENDPOINT = "isWsdlEndpoint";
  private static final String API_ID = "apiId";
  /**
   * Header name that the assert helpers put on requests when a test builds its ApiImplementation
   * with the service name below. The same name is passed to the expected HttpHeaderPointcut whose
   * text the factory logs.
   */
  private static final String HDP_SERVICE_HEADER = "X-MULE-HDP-SERVICE";
  private static final String HDP_SERVICE = "svc";
  /**
   * Full request path used in the pointcut checks. Its tail matches MASKED_PATH.
   */
  private static final String PATH = "/base/path/resource/1";
  /**
   * The part of PATH after its base path. The masked-path test passes it as the fourth argument of
   * listenerPointcutParameters, where the resource pointcut "/resource/.*" has to match it.
   */
  private static final String MASKED_PATH = "/resource/1";
  private static final String RESOLVED_TEMPLATE = "someTemplate";

  /**
   * Rule whose folder is bound to the mule.home system property, so code reading that property
   * during a test gets a temporary folder.
   */
  @Rule
  public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

  /**
   * The exact log-event counts asserted below depend on no events from an earlier test being left
   * in the shared TestLogger. This chain holds the LogCleanup rule as its outer rule.
   */
  @Rule
  public TestRule chain = RuleChain
      .outerRule(new LogCleanup());

  private File file;
  private NotificationListener listener;
  private ApiImplementation apiImplementation;
  private PolicyDefinition policyDefinition;
  private TestLogger logger;
  private PolicyFactory policyFactory;
  private PolicyTemplate policyTemplate;

  @Mock
  private PolicySpecification policySpecification;
  /**
   * A real factory, not a mock, so each test exercises its actual pointcut building, id building
   * and logging. The logger in setUp is taken for this instance's class.
   */
  private final PolicyParametrizationFactory factory = new PolicyParametrizationFactory();
  @Mock
  private PolicyTemplate template;

  /**
   * Runs before every test and resets the shared fields. Tests that need an HDP service or another
   * application name replace apiImplementation afterwards.
   */
  @Before
  public void setUp() {
    file = mock(File.class);
    listener = mock(NotificationListener.class);
    // TestLoggerFactory returns the capture logger registered for the factory's class, so DEBUG
    // calls made inside create show up in getAllLoggingEvents.
    logger = TestLoggerFactory.getTestLogger(factory.getClass());
    apiImplementation = getApiImplementation();
    PolicyTemplateResolver templateResolver = mock(PolicyTemplateResolver.class);
    PolicyTemplateProvider templateProvider = mock(PolicyTemplateProvider.class);
    policyFactory = new DefaultPolicyFactory(templateResolver,
                                             templateProvider,
                                             new PolicyConfigurationSanitizer(false));
  }

  /**
   * Base case: the definition has null resource pointcuts, no HDP service and an empty
   * configuration, so the pointcut only restricts by flow and by HTTP transport.
   */
  @Test
  public void createWithOnlyApiPointcut() {
    // The null argument is the resource pointcut list, and 1 is the order the parametrization has
    // to report back.
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null,
                                            1, new PolicyConfiguration(emptyMap()));

    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);
    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    // The pointcut is checked only through its behaviour: the helpers call matches on parameters
    // built for FLOW_NAME, for INVALID_FLOW_NAME, and for a non-HTTP source.
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertBasicPointcutPresent(parametrization.getPolicyPointcut());
    assertResourcePointcutsNotPresent(parametrization.getPolicyPointcut());
    // The expected id is the definition name, a dash, then the flow name taken from the mocked
    // Flow. With FLOW_NAME it ends in "-flowName".
    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    // The API id is copied from the API key into the parameters as a string.
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    // With no isWsdlEndpoint entry in the configuration, the parameter still exists and holds the
    // string "false".
    assertThat(parametrization.getParameters().get(IS_WSDL_ENDPOINT), is("false"));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));

    // The only event is the DEBUG message the factory writes when a policy has no resource
    // pointcuts. It names the policy and the flow it will be applied to.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG,
        "There are no resource pointcuts defined for policy {}. It will be applied to flow {}",
        policy.getPolicyDefinition().getName(), FLOW_NAME)));
  }

  /**
   * The same base case with the shared RESOURCE_POINTCUTS added. According to the assertions,
   * these let GET through on PATH and reject HEAD. No log assertion is made here, because the
   * no-resource-pointcuts message does not apply.
   */
  @Test
  public void createWithApiAndResourcePointcuts() {
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, RESOURCE_POINTCUTS,
                                            1, new PolicyConfiguration(emptyMap()));
    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));

    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);
    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertBasicPointcutPresent(parametrization.getPolicyPointcut());
    // Unlike in the previous test, HEAD on the right flow and path must now fail, which shows that
    // the resource pointcuts were added to the composite.
    assertResourcePointcutsPresent(parametrization.getPolicyPointcut());
    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));
  }

  /**
   * Checks how a String value in the policy configuration reaches the parameters. The next test
   * repeats it with a Boolean value, and both must give the same string result.
   */
  @Test
  public void createWithIsWsdlEndpointAsString() {
    // The value is the String "true". The parametrization must expose exactly "true", not a
    // different text form.
    var configData = ImmutableMap.<String, Object>of(IS_WSDL_ENDPOINT, "true");
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null,
                                            1, new PolicyConfiguration(configData));

    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    // Both the String "true" here and the Boolean true in the next test come out as the string
    // "true", so later code reading this parameter sees one format.
    assertThat(parametrization.getParameters().get(IS_WSDL_ENDPOINT), is("true"));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));

    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG,
        "There are no resource pointcuts defined for policy {}. It will be applied to flow {}",
        policy.getPolicyDefinition().getName(), FLOW_NAME)));
  }

  /**
   * Counterpart of the String case: the configuration holds a Boolean, and the parametrization
   * must still hold the string "true".
   */
  @Test
  public void createWithIsWsdlEndpointAsBoolean() {
    // Boolean.TRUE is stored as Object. ImmutableMap rejects null values, so this test cannot
    // cover a missing value, which is covered by the empty configuration in the base case.
    var configData = ImmutableMap.<String, Object>of(IS_WSDL_ENDPOINT, true);
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null,
                                            1, new PolicyConfiguration(configData));

    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    assertThat(parametrization.getParameters().get(IS_WSDL_ENDPOINT), is("true"));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));

    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG,
        "There are no resource pointcuts defined for policy {}. It will be applied to flow {}",
        policy.getPolicyDefinition().getName(), FLOW_NAME)));
  }

  /**
   * An ApiImplementation with an HDP service name makes the factory add a header pointcut. A
   * request then matches only when it carries X-MULE-HDP-SERVICE: svc.
   */
  @Test
  public void createWithHdpPointcut() {
    // Chains through the overloads with ignoreBasePathOnResourceLevel false and the application
    // name "app".
    apiImplementation = getApiImplementation(HDP_SERVICE);
    policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, null,
                                            1, new PolicyConfiguration(emptyMap()));

    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);
    // Built only to get its toString for the log assertion. It is given the same id, header and
    // service that the factory is expected to use.
    HttpHeaderPointcut expectedPointcut =
        new HttpHeaderPointcut("policyId", HDP_SERVICE_HEADER, HDP_SERVICE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertHdpPointcutPresent(parametrization.getPolicyPointcut());
    assertHdpResourcePointcutsNotPresent(parametrization.getPolicyPointcut());

    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    assertThat(parametrization.getParameters().get(IS_WSDL_ENDPOINT), is("false"));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));
    // Two events in a fixed order: first the header-pointcut injection, then the
    // no-resource-pointcuts message, because this definition has null resource pointcuts.
    assertThat(logger.getAllLoggingEvents(), hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG,
        "Injecting header pointcut {} for service {}", expectedPointcut.toString(), HDP_SERVICE)));
    assertThat(logger.getAllLoggingEvents().get(1), logMatches(new LoggingEvent(DEBUG,
        "There are no resource pointcuts defined for policy {}. It will be applied to flow {}",
        policy.getPolicyDefinition().getName(), FLOW_NAME)));
  }

  /**
   * Combines the HDP header pointcut with the shared resource pointcuts. Every matches call must
   * carry the HDP header, and HEAD must still be rejected.
   */
  @Test
  public void createWithHdpAndResourcePointcuts() {
    apiImplementation = getApiImplementation(HDP_SERVICE);
    policyDefinition =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, RESOURCE_POINTCUTS, 1,
                             new PolicyConfiguration(emptyMap()));
    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    HttpHeaderPointcut expectedPointcut =
        new HttpHeaderPointcut("policyId", HDP_SERVICE_HEADER, HDP_SERVICE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertHdpPointcutPresent(parametrization.getPolicyPointcut());
    assertHdpResourcePointcutsPresent(parametrization.getPolicyPointcut());
    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));

    // Only the injection event is logged, because resource pointcuts exist and the
    // no-resource-pointcuts message is not written.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0), logMatches(new LoggingEvent(DEBUG,
        "Injecting header pointcut {} for service {}", expectedPointcut.toString(), HDP_SERVICE)));
  }

  /**
   * With ignoreBasePathOnResourceLevel true, the resource pattern "/resource/.*" with method ".*"
   * is matched against the masked path given in the parameters instead of against the full PATH.
   */
  @Test
  public void createWithResourcePointcutUsingMaskedPath() {
    // Passing true as the last argument sets ignoreBasePathOnResourceLevel. The service stays
    // null, so no header pointcut is involved.
    apiImplementation = getApiImplementation(null, true);
    policyDefinition =
        new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY, newArrayList(new HttpResourcePointcut("/resource/.*",
                                                                                                                 ".*")), 1,
                             new PolicyConfiguration(emptyMap()));
    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));
    // Resource matching is checked only in the masked-path helper. The method pattern ".*" allows
    // HEAD, which the shared resource pointcuts reject.
    assertThat(parametrization.getPolicyPointcut(), instanceOf(CompositePointcut.class));
    assertMaskedPathResourcePointcutsPresent(parametrization.getPolicyPointcut());
    assertThat(parametrization.getId(), is(policy.getPolicyDefinition().getName() + "-" + FLOW_NAME));
    assertThat(parametrization.getOrder(), is(policy.getPolicyDefinition().getOrder()));
    assertThat(parametrization.getConfig(), is(file));
    assertThat(parametrization.getParameters().get(API_ID), is(API_KEY.id().toString()));
    assertThat(parametrization.getNotificationListeners(), hasSize(1));
    assertThat(parametrization.getNotificationListeners(), hasItem(listener));
  }

  /**
   * Test that two policies with same properties applied to equally named flows on different apps get different ids.
   */
  @Test
  @Issue("W-12010579")
  public void sameOfflinePolicyAppliedToEquallyNamedFlowsOnDifferentApps() {
    // First application, named "app1". The second one, built below, is named "apps" but uses the
    // same FLOW_NAME, so the two flows have equal names.
    apiImplementation = getApiImplementation(null, "app1", true);
    policyDefinition =
        new OfflinePolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, newArrayList(new HttpResourcePointcut("/resource/.*",
                                                                                                                    ".*")), 1,
                                    new PolicyConfiguration(emptyMap()));
    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    MuleVersion muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    final Policy policy = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    final PolicyParametrization parametrization =
        factory.create(policy, apiImplementation, file, null, false, newArrayList(listener));

    // Differs from the first ApiImplementation only in the artifact name returned by the mocked
    // Application.
    ApiImplementation apiImplementation2 = getApiImplementation(null, "apps", true);
    new OfflinePolicyDefinition("policyId", POLICY_TEMPLATE_KEY, API_KEY, newArrayList(new HttpResourcePointcut("/resource/.*",
                                                                                                                ".*")), 1,
                                new PolicyConfiguration(emptyMap()));
    policyTemplate =
        new PolicyTemplate(POLICY_TEMPLATE_KEY, mock(File.class), policySpecification,
                           new PolicyTemplateDescriptor(POLICY_TEMPLATE_KEY.getName()));
    muleVersion = new MuleVersion("4.4.0");
    policyTemplate.getTemplateDescriptor().setMinMuleVersion(muleVersion);

    // Uses the same policyDefinition as the first policy, so the application name is the only
    // input that differs between the two create calls.
    final Policy policy2 = new Policy(policyTemplate, policyDefinition, RESOLVED_TEMPLATE);

    final PolicyParametrization parametrization2 =
        factory.create(policy2, apiImplementation2, file, null, false, newArrayList(listener));

    // The ids must differ even though the flow names and the definition are the same. The
    // name-plus-flow scheme checked in the other tests would give two equal ids here.
    assertThat(parametrization.getId(), not(equalTo(parametrization2.getId())));
  }

  /**
   * Checks that the policy applies to the FLOW_NAME listener with any resource, is rejected for
   * another flow, and is rejected for a non-HTTP source with the right flow name.
   */
  private void assertBasicPointcutPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "GET", annotations)), is(true));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(INVALID_FLOW_NAME, PATH, "GET", annotations)), is(false));
    assertThat(policyPointcut.matches(nonHttpPointcutParameters(FLOW_NAME)), is(false));
  }

  /**
   * The shared resource pointcuts have to reject HEAD and accept GET on PATH within the right
   * flow.
   */
  private void assertResourcePointcutsPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "HEAD", annotations)), is(false));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "GET", annotations)), is(true));
  }

  /**
   * The first call carries MASKED_PATH "/resource/1" as its fourth argument and matches
   * "/resource/.*" even with HEAD. The second carries "/1", which does not start with
   * "/resource/", so it fails. The third has a matching path but the wrong flow, so it fails too.
   */
  private void assertMaskedPathResourcePointcutsPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "HEAD", MASKED_PATH, MultiMap.emptyMultiMap(),
                                            annotations)),
                   is(true));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, MASKED_PATH, "HEAD", "/1", MultiMap.emptyMultiMap(),
                                            annotations)),
                   is(false));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(INVALID_FLOW_NAME, PATH, "HEAD", MASKED_PATH, MultiMap.emptyMultiMap(),
                                            annotations)),
                   is(false));
  }

  /**
   * Without resource pointcuts, HEAD and GET on the same flow and path both match, so the method
   * is not filtered.
   */
  private void assertResourcePointcutsNotPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "HEAD", annotations)), is(true));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "GET", annotations)), is(true));
  }

  /**
   * Same three checks as the basic helper, but every HTTP request carries the HDP header. The
   * non-HTTP check has no headers at all and must fail.
   */
  private void assertHdpPointcutPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "GET", null, getHdpHeader(), annotations)), is(true));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(INVALID_FLOW_NAME, PATH, "GET", null, getHdpHeader(), annotations)),
               is(false));
    assertThat(policyPointcut.matches(nonHttpPointcutParameters(FLOW_NAME)), is(false));
  }

  /**
   * With the header present, the resource pointcuts still have to reject HEAD and accept GET.
   */
  private void assertHdpResourcePointcutsPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "HEAD", null, getHdpHeader(), annotations)), is(false));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "GET", null, getHdpHeader(), annotations)), is(true));
  }

  /**
   * With the header present and no resource pointcuts, both HEAD and GET are accepted.
   */
  private void assertHdpResourcePointcutsNotPresent(PolicyPointcut policyPointcut) {
    Map<QName, Object> annotations = ImmutableMap.of();
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "HEAD", null, getHdpHeader(), annotations)), is(true));
    assertThat(policyPointcut
        .matches(listenerPointcutParameters(FLOW_NAME, PATH, "GET", null, getHdpHeader(), annotations)), is(true));
  }

  /**
   * Wraps the single header-to-service pair in a CaseInsensitiveMultiMap, so a header lookup by
   * name does not depend on case.
   */
  private MultiMap<String, String> getHdpHeader() {
    return new CaseInsensitiveMultiMap(new MultiMap<>(ImmutableMap.of(HDP_SERVICE_HEADER, HDP_SERVICE)));
  }

  /**
   * Overloads that each fill in one default: service null, then ignoreBasePathOnResourceLevel
   * false, then the application name "app".
   */
  private ApiImplementation getApiImplementation() {
    return getApiImplementation(null);
  }

  private ApiImplementation getApiImplementation(String service) {
    return getApiImplementation(service, false);
  }

  private ApiImplementation getApiImplementation(String service, boolean ignoreBasePathOnResourceLevel) {
    return getApiImplementation(service, "app", ignoreBasePathOnResourceLevel);
  }

  /**
   * Builds a real ApiImplementation from mocked Application and Flow objects. Only the artifact
   * name and the flow name are stubbed; other calls on these mocks return Mockito's defaults.
   */
  private ApiImplementation getApiImplementation(String service, String appName, boolean ignoreBasePathOnResourceLevel) {
    final Application application = mock(Application.class);
    // The artifact name is the only value that varies between the two applications in the
    // id-uniqueness test.
    when(application.getArtifactName()).thenReturn(appName);
    Flow flow = mock(Flow.class);
    when(flow.getName()).thenReturn(FLOW_NAME);
    ApiImplementation apiImplementation =
        new ApiImplementation(API_KEY, application, flow, service, ignoreBasePathOnResourceLevel);
    return apiImplementation;
  }
}
