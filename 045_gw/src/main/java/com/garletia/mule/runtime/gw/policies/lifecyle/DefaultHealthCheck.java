/*
 * Answers health checks by scanning every API the ApiService tracks and reporting traffic as
 * allowed when none of the relevant APIs is blocked. The instance check covers all APIs, the
 * application check only those whose implementation artifact name equals the given name, and the
 * API check the single API with a matching id. The two validator factories wrap the application
 * and API checks in lambdas, so each validation reads the blocked state current at that moment.
 * When debug logging is on, the instance and application checks log the block status of every API.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.Objects;
import java.util.Optional;

import org.mule.runtime.api.healthcheck.HealthCheckValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracker that checks only each API through HealthCheck interface from mule.
 */
public class DefaultHealthCheck implements HealthCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultHealthCheck.class);

  private ApiService apiService;

  public DefaultHealthCheck(ApiService apiService) {
    this.apiService = apiService;
  }

  public boolean isInstanceTrafficAllowed() {
    // noneMatch is true on an empty stream, so an instance with no tracked APIs reports traffic as
    // allowed.
    boolean trafficAllowed = apiService.getApis()
        .stream()
        .noneMatch(api -> api.getImplementation().isBlocked());

    if (LOGGER.isDebugEnabled()) {
      logInstanceApiStatus("Checking traffic allowed for the instance", trafficAllowed);
    }

    return trafficAllowed;
  }

  public boolean isApiTrafficAllowed(Long apiId) {
    // Ids are compared by value, so this matches whether id() returns a long or a Long; a null
    // apiId matches nothing.
    Optional<Api> trackedApi = apiService.getApis().stream().filter(api -> Objects.equals(api.getKey().id(), apiId)).findFirst();
    if (trackedApi.isPresent()) {
      return !trackedApi.get().getImplementation().isBlocked();
    }
    // An id with no tracked API yields false, unlike the application check, which allows traffic
    // when nothing matches.
    return false;
  }

  public boolean isApplicationTrafficAllowed(String applicationName) {
    // The name match uses equals, so it is exact and case-sensitive; an application with no
    // matching APIs passes, because noneMatch on an empty stream is true.
    boolean trafficAllowed = apiService.getApis()
                                .stream()
                                .filter(api -> api.getImplementation().getArtifactName().equals(applicationName))
                                .noneMatch(api -> api.getImplementation().isBlocked());

    if (LOGGER.isDebugEnabled()) {
      logInstanceApiStatus("Checking traffic allowed for application: " + applicationName, trafficAllowed);
    }
    return trafficAllowed;
  }

  /**
   * Lists every tracked API, not only the ones the caller filtered on, so an application check's
   * log also shows other applications' APIs.
   */
  private void logInstanceApiStatus(String title, boolean trafficAllowed) {
    StringBuilder builder = new StringBuilder(title);
    apiService.getApis()
        .stream()
        .forEach(api -> {
          builder.append("\n\t\tapplication: ").append(api.getImplementation().getArtifactName());
          builder.append("; api: ")
              .append(api)
              .append("; blocked: ")
              .append(api.getImplementation().isBlocked());
        });
    builder.append("\n\tTRAFFIC ALLOWED: ").append(trafficAllowed).append("\n");
    LOGGER.debug(builder.toString());
  }

  @Override
  public HealthCheckValidator getValidator(String applicationName) {
    // The outer lambda is the HealthCheckValidator and the inner one runs
    // isApplicationTrafficAllowed only when invoked, so the answer tracks later blocking and
    // unblocking rather than the state at creation.
    return () -> () -> isApplicationTrafficAllowed(applicationName);
  }

  @Override
  public HealthCheckValidator getApiValidator(Long apiId) {
    return () -> () -> isApiTrafficAllowed(apiId);
  }
}
