package com.garletia.mule.runtime.gw.retry;

import com.garletia.mule.runtime.gw.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * Builds {@link BackoffRunnableRetrier} instances for the platform connection flow, the policy set deployment service
 * and API tracking.
 */
public class BackoffRunnableRetrierFactory implements Disposable {

  /**
   * The three names identify each retrier when it is built; the other two constants play the same
   * role for their retriers.
   */
  public static final String PLATFORM_CONNECTION_RETRIER_NAME = "agw-api-platform-connection-retry";
  public static final String POLICY_SET_DEPLOYMENT_SERVICE_RETRIER_NAME = "agw-policy-set-deployment";
  public static final String API_TRACKER_RETRIER_NAME = "agw-api-tracking-retry";

  /**
   * The configuration goes to every builder and, for the platform connection and API tracking
   * retriers, to their delay policy.
   */
  private final GatewayConfiguration gatewayConfiguration;
  /**
   * Each retrier is created lazily on first request and then reused, so every caller of a given
   * accessor shares one instance until dispose.
   */
  private BackoffRunnableRetrier<String> platformConnectionRetrier;
  private BackoffRunnableRetrier<ApiKey> policySetDeploymentServiceRetrier;
  private BackoffRunnableRetrier<ApiKey> apiTracker;

  /**
   * The constructor builds no retriers; each one is created on the first call to its accessor.
   */
  public BackoffRunnableRetrierFactory(GatewayConfiguration gatewayConfiguration) {
    this.gatewayConfiguration = gatewayConfiguration;
  }

  /**
   * The retrier will be used to secure the platform connection flow.
   * If the connection fails the tasks have to be rescheduled according to the flow.
   * 
   * @return the retrier to secure the platform connection flow.
   */
  public RunnableRetrier<String> platformConnectionRetrier() {
    // The lazy check is not synchronized, so concurrent first calls can each build a retrier and
    // the last assignment wins.
    if (platformConnectionRetrier == null) {
      // Scheduling uses the delay policy built from the gateway configuration, not the zero delay
      // used by the policy set retrier. Later calls return this same instance.
      platformConnectionRetrier =
          (new BackoffRunnableRetrier.Builder<String>(PLATFORM_CONNECTION_RETRIER_NAME, gatewayConfiguration))
                                                          .scheduler(schedulerFactory(),
                                                                     BackoffRunnableRetrier.delayInitialScheduling(gatewayConfiguration))
                                                          .build();
    }
    return platformConnectionRetrier;
  }


  /**
   * The retrier will be used to secure the deployment request to the policy set deployment service.
   * Retries for a key are kept only until a new schedule is requested for the same key.
   * 
   * @return the retrier to secure the selection of policy set.
   */
  public RunnableRetrier<ApiKey> policySetDeploymentServiceRetrier() {
    if (policySetDeploymentServiceRetrier == null) {
      // Unlike the other two, this retrier keeps retries for a key only until a new schedule for
      // that key arrives, and it schedules with zero delay.
      policySetDeploymentServiceRetrier =
          (new BackoffRunnableRetrier.Builder<ApiKey>(POLICY_SET_DEPLOYMENT_SERVICE_RETRIER_NAME, gatewayConfiguration)).retryUntilNewSchedule()
                                                          .scheduler(schedulerFactory(), BackoffRunnableRetrier.zeroDelayOnScheduling())
                                                          .build();
    }
    return policySetDeploymentServiceRetrier;
  }


  /**
   * Shares the platform client outage codes, backoff flag and initial delay with the platform
   * connection retrier; only the name differs.
   */
  public RunnableRetrier<ApiKey> apiTrackerRetrier() {
    // Same build as the platform connection retrier except for the name and the ApiKey key type,
    // so backoff behaviour changes to one should be checked against the other.
    if (apiTracker == null) {
      apiTracker =
          (new BackoffRunnableRetrier.Builder<ApiKey>(API_TRACKER_RETRIER_NAME, gatewayConfiguration))
                                                          .scheduler(schedulerFactory(),
                                                                     BackoffRunnableRetrier.delayInitialScheduling(gatewayConfiguration))
                                                          .build();
    }
    return apiTracker;
  }

  /**
   * A new scheduler factory is created for each retrier, so no scheduler state is shared between
   * them.
   */
  private VariableExecutorBackoffSchedulerFactory schedulerFactory() {
    return new VariableExecutorBackoffSchedulerFactory();
  }

  /**
   * The fields keep their references after disposal, so an accessor called afterwards returns the
   * already disposed retrier instead of building a new one.
   */
  @Override
  public void dispose() {
    // Retriers never requested are still null, so each is checked before disposal; the factory
    // creates none just to dispose it.
    if (apiTracker != null) {
      apiTracker.dispose();
    }
    if (policySetDeploymentServiceRetrier != null) {
      policySetDeploymentServiceRetrier.dispose();
    }
    if (platformConnectionRetrier != null) {
      platformConnectionRetrier.dispose();
    }

  }
}
