/*
 * Binds an API key to the deployed application and flow that serve it, and tracks whether it is
 * blocked and which high-density proxy service, if any, it fronts. Policy changes go to the
 * application's policy manager while the thread's context class loader is set to the application's
 * artifact class loader.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.Optional;

import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.policy.PolicyRegistrationException;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;

public class ApiImplementation {

  private ApiKey apiKey;
  private Application application;
  private Flow flow;
  private Status status;
  /**
   * Null when the implementation is not behind a high-density proxy service; both isHdp and
   * getHdpService are derived from it.
   */
  private final String hdpService;

  public ApiImplementation(ApiKey apiKey, Application application, Flow flow) {
    this(apiKey, application, flow, null);
  }

  public ApiImplementation(
      ApiKey apiKey, Application application, Flow flow, String hdpService) {
    this.apiKey = apiKey;
    this.application = application;
    this.flow = flow;
    // Every new implementation starts unblocked, and only blocked and unblocked change the status
    // afterwards.
    status = Status.UNBLOCKED;
    this.hdpService = hdpService;
  }

  public void addPolicy(
      PolicyTemplateDescriptor templateDescriptor,
      PolicyParametrization policyParametrization)
      throws PolicyRegistrationException {
    // The policy is registered with the application's class loader as context class loader
    Thread currentThread = Thread.currentThread();
    ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    // The previous loader is saved first and restored in finally, so the calling thread gets its
    // own loader back even when registration throws PolicyRegistrationException.
    currentThread.setContextClassLoader(getArtifactClassloader());
    try {
      application
          .getPolicyManager()
          .addPolicy(templateDescriptor, policyParametrization);
    } finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  public boolean removePolicy(String policyName) {
    // Does the same class-loader swap as addPolicy through the runtime helper and returns the
    // policy manager's result.
    return ClassUtils.withContextClassLoader(
        getArtifactClassloader(), () -> application.getPolicyManager().removePolicy(policyName));
  }

  public Flow getFlow() {
    return flow;
  }

  public String getArtifactName() {
    return application.getArtifactName();
  }

  public ApiKey getApiKey() {
    return apiKey;
  }

  public ClassLoader getArtifactClassloader() {
    return application.getArtifactClassLoader().getClassLoader();
  }

  public boolean isBlocked() {
    return Status.BLOCKED.equals(status);
  }

  public void blocked() {
    status = Status.BLOCKED;
  }

  public void unblocked() {
    status = Status.UNBLOCKED;
  }

  public Optional<String> getHdpService() {
    return Optional.ofNullable(hdpService);
  }

  public boolean isHdp() {
    return hdpService != null;
  }

  public enum Status {
    BLOCKED, UNBLOCKED
  }
}
