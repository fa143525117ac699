/*
 * Ties an API key to the deployed application and flow that serve it, and applies or removes
 * policies through the application's policy manager. Both policy calls run with the thread context
 * class loader set to the application's artifact class loader. The domain name falls back to
 * "default" when the application has no domain.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.DefaultGatekeeperStatusTracker;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatusTracker;
import com.garletia.mule.runtime.gw.util.ClassUtils;

import java.util.Optional;

import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.policy.PolicyRegistrationException;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.module.artifact.api.Artifact;

public class ApiImplementation {

  private static final String DEFAULT_DOMAIN_NAME = "default";

  private ApiKey apiKey;
  private Flow flow;
  private Application application;
  private GatekeeperStatusTracker status;
  private final String hdpService;
  private final boolean ignoreBasePathOnResourceLevel;

  public ApiImplementation(ApiKey apiKey, Application application, Flow flow,
                           boolean ignoreBasePathOnResourceLevel) {
    // Passes a null HDP service, so isHdp is false and getHdpService is empty.
    this(apiKey, application, flow, null, ignoreBasePathOnResourceLevel);
  }

  public ApiImplementation(ApiKey apiKey, Application application, Flow flow, String hdpService,
                           boolean ignoreBasePathOnResourceLevel) {
    this.apiKey = apiKey;
    this.application = application;
    this.flow = flow;
    this.ignoreBasePathOnResourceLevel = ignoreBasePathOnResourceLevel;
    // Each implementation gets its own status tracker.
    status = new DefaultGatekeeperStatusTracker();
    this.hdpService = hdpService;
  }

  public void addPolicy(PolicyTemplateDescriptor templateDescriptor, PolicyParametrization policyParametrization) throws PolicyRegistrationException {
    Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    // Policy registration runs under the application's class loader, so classes resolved through
    // the context loader come from the application.
    currentThread.setContextClassLoader(getArtifactClassloader());
    try {
      this.application.getPolicyManager().addPolicy(templateDescriptor, policyParametrization);
    } finally {
      // Restored in finally, so the caller's thread gets its loader back even when registration
      // throws PolicyRegistrationException.
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  public boolean removePolicy(String policyName) {
    // Same class loader switch as addPolicy, done through the ClassUtils helper; returns the
    // policy manager's result for the given name.
    return ClassUtils.withContextClassLoader(getArtifactClassloader(), () -> {
      return this.application.getPolicyManager().removePolicy(policyName);
    });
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

  public GatekeeperStatusTracker gatekeeperStatus() {
    return status;
  }

  public Optional<String> getHdpService() {
    return Optional.ofNullable(hdpService);
  }

  public boolean isHdp() {
    return hdpService != null;
  }

  public boolean isIgnoreBasePathOnResourceLevel() {
    return ignoreBasePathOnResourceLevel;
  }

  public String getDomainName() {
    // When getDomain returns null, the name is "default".
    return Optional.ofNullable(application.getDomain())
                                      .map(Artifact::getArtifactName)
                                      .orElse(DEFAULT_DOMAIN_NAME);
  }
}
