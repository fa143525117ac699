// Stand-in for the runtime host's parametrized policy: a template instance applied where its pointcut matches.
package org.mule.runtime.core.api.policy;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.policy.api.PolicyPointcut;

public class PolicyParametrization {

  private final String id;
  private final PolicyPointcut pointcut;
  private final int order;
  private final Map<String, String> parameters;
  private final File config;
  private final List<NotificationListener> notificationListeners;

  public PolicyParametrization(String id, PolicyPointcut pointcut, int order, Map<String, String> parameters, File config,
                               List<NotificationListener> notificationListeners) {
    this.id = id;
    this.pointcut = pointcut;
    this.order = order;
    this.parameters = parameters;
    this.config = config;
    this.notificationListeners = notificationListeners;
  }

  public String getId() {
    return id;
  }

  public PolicyPointcut getPointcut() {
    return pointcut;
  }

  /** The pointcut, under the name the policy tests read it. */
  public PolicyPointcut getPolicyPointcut() {
    return getPointcut();
  }

  public int getOrder() {
    return order;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public File getConfig() {
    return config;
  }

  public List<NotificationListener> getNotificationListeners() {
    return notificationListeners;
  }
}
