package com.garletia.mule.runtime.gw.policies;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.StandaloneApiContracts;
import com.garletia.mule.runtime.gw.policies.lifecyle.DefaultHealthCheck;
import com.garletia.mule.runtime.gw.policies.lifecyle.FlexibleGateKeeper;
import com.garletia.mule.runtime.gw.policies.service.TransactionalPolicyDeploymentService;

import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.deployment.model.api.application.Application;

/**
 * An API is blocked (a gatekeeper policy applied to it, not ready for the health check) from its application's start until
 * its policies are applied and, when it needs them, its contracts are loaded.
 */
public class GateKeeperTestCase {

  private static final ApiKey API = new ApiKey(20L);

  private final TransactionalPolicyDeploymentService deployer = mock(TransactionalPolicyDeploymentService.class);
  private final MuleContext muleContext = mock(MuleContext.class, CALLS_REAL_METHODS);
  private final ApiService apiService = mock(ApiService.class);
  private Api api;
  private FlexibleGateKeeper gateKeeper;
  private DefaultHealthCheck healthCheck;

  @Before
  public void setUp() {
    Flow flow = mock(Flow.class);
    when(flow.getName()).thenReturn("main");
    when(flow.getMuleContext()).thenReturn(muleContext);
    Application application = mock(Application.class);
    when(application.getArtifactName()).thenReturn("orders-api");
    api = new Api(API, new ApiImplementation(API, application, flow, false), new StandaloneApiContracts(API, emptyList()));
    // Both the gatekeeper and the health check find this single API through the service.
    when(apiService.get(API)).thenReturn(Optional.of(api));
    when(apiService.getApis()).thenReturn(singletonList(api));
    gateKeeper = new FlexibleGateKeeper(apiService, deployer, false, false);
    healthCheck = new DefaultHealthCheck(apiService);
  }

  @Test
  public void blockedFromStartUntilPoliciesAndContractsAreReady() {
    // Deployment start comes first and the context-starting notification second. The gatekeeper
    // policy is checked only after both.
    gateKeeper.onApiDeploymentStart(api);
    muleContext.getNotificationManager().fireNotification(new MuleContextNotification(muleContext,
                                                                                      MuleContextNotification.CONTEXT_STARTING));

    // The gatekeeper policy id is "gatekeeper-" plus the API id, so API 20 gives "gatekeeper-20".
    verify(deployer).deploy(argThat(definition -> definition.getId().equals("gatekeeper-20")), eq(api));
    assertThat(healthCheck.getApiValidator(20L).ready().isReady(), is(false));

    // Marks this API as needing contracts, so applied policies alone no longer unblock it.
    gateKeeper.onContractsRequired(api);
    PolicyDefinition policy = new PolicyDefinition("7", "1", new PolicyTemplateKey("org.example", "client-id", "1.0.0"), API,
                                                   emptyList(), 1, new PolicyConfiguration(Map.of()));
    gateKeeper.onPolicySetDeploymentCompleted(API, new PolicySet(singletonList(policy), PolicySet.PolicySetOrigin.PLATFORM),
                                              singletonList(new PolicyDefinitionDeploymentStatus(policy)));

    // Policies are applied but contracts are not loaded yet, so the gatekeeper policy must still
    // be in place.
    assertThat("contracts are still missing", healthCheck.getApiValidator(20L).ready().isReady(), is(false));
    verify(deployer, never()).undeploy(any(), any());

    gateKeeper.onContractsLoaded(API);

    // Undeployed only now that both policies and contracts are ready.
    verify(deployer).undeploy(argThat(definition -> definition.getId().equals("gatekeeper-20")), eq(api));
    assertThat(healthCheck.getApiValidator(20L).ready().isReady(), is(true));
  }

  @Test
  public void failedPolicyKeepsApiBlocked() {
    // No onContractsRequired call here, so the failed policy is the only thing that can keep the
    // API blocked.
    gateKeeper.onApiDeploymentStart(api);
    muleContext.getNotificationManager().fireNotification(new MuleContextNotification(muleContext,
                                                                                      MuleContextNotification.CONTEXT_STARTING));
    PolicyDefinition policy = new PolicyDefinition("7", "1", new PolicyTemplateKey("org.example", "client-id", "1.0.0"), API,
                                                   emptyList(), 1, new PolicyConfiguration(Map.of()));

    gateKeeper.onPolicySetDeploymentCompleted(API, new PolicySet(singletonList(policy), PolicySet.PolicySetOrigin.PLATFORM),
                                              singletonList(new PolicyDefinitionDeploymentStatus(policy,
                                                                                                 PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_FAILED,
                                                                                                 new IllegalStateException("template"))));

    // A DEPLOYMENT_FAILED status must not count as applied, so the gatekeeper stays.
    verify(deployer, never()).undeploy(any(), any());
    assertThat(healthCheck.getApiValidator(20L).ready().isReady(), is(false));
  }
}
