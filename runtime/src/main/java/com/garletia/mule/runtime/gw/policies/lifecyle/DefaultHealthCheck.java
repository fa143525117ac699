/*
 * Answers readiness questions from the gatekeeper status of every API that the ApiService holds,
 * at three levels: the whole instance, one application (by artifact name) and one API id. Each
 * API's tracker status is turned into a ReadyStatus by a text-based factory, and an application's
 * status combines the statuses of its APIs. The validators returned are lambdas, so they recompute
 * the status each time they are queried instead of keeping a snapshot.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.policies.lifecyle.healthcheck.ReadyStatusFactory;
import com.garletia.mule.runtime.gw.policies.lifecyle.healthcheck.TextReadyStatusFactory;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.mule.runtime.api.healthcheck.HealthCheckValidator;
import org.mule.runtime.api.healthcheck.ReadyStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHealthCheck implements HealthCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultHealthCheck.class);

    private final ReadyStatusFactory readyStatusFactory;
    private ApiService apiService;

    public DefaultHealthCheck(ApiService apiService) {
        this.apiService = apiService;
        this.readyStatusFactory = new TextReadyStatusFactory();
    }

    @Override
    public boolean isInstanceTrafficAllowed() {
        // noneMatch is true when no API is blocked, including when there are no APIs at all.
        boolean trafficAllowed = apiService.getApis().stream()
                                           .noneMatch(isBlocked());
        // Debug only: the set removes duplicate artifact names so each application is evaluated
        // and logged once, and the results are thrown away.
        if (LOGGER.isDebugEnabled()) {
            apiService.getApis().stream()
                      .map(api -> api.getImplementation().getArtifactName())
                      .collect(Collectors.toSet())
                      .forEach(this::applicationTrafficAllowed);
        }
        return trafficAllowed;
    }

    /**
     * Uses the first API whose id equals apiId; if none matches, the factory's missing-API status
     * is returned instead of a failure.
     */
    protected ReadyStatus isApiTrafficAllowed(Long apiId) {
        return apiService.getApis().stream()
                         .filter(api -> api.getKey().id().equals(apiId))
                         .findFirst()
                         .map(api -> readyStatusFactory.readyStatus(apiId,
                                                                    api.getImplementation().gatekeeperStatus().status()))
                         .orElseGet(() -> readyStatusFactory.missingApi(apiId));
    }

    /**
     * An application with no APIs gives an empty list, and the factory alone decides what that
     * combined status means.
     */
    protected ReadyStatus applicationTrafficAllowed(String applicationName) {
        List<ReadyStatus> statusList = apiService.getApis().stream()
                                                 .filter(api -> api.getImplementation().getArtifactName()
                                                                   .equals(applicationName))
                                                 .map(api -> readyStatusFactory.readyStatus(api.getKey().id(),
                                                                                            api.getImplementation().gatekeeperStatus()
                                                                                               .status()))
                                                 .collect(Collectors.toList());
        ReadyStatus status = readyStatusFactory.readyStatus(statusList);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("App {}: {}.", applicationName, status.isReady() ? "Ready" : "Blocked");
            // Logged only when the factory supplies a description.
            status.statusDescription().ifPresent(LOGGER::debug);
        }
        return status;
    }

    @Override
    public boolean isApplicationTrafficAllowed(String applicationName) {
        return applicationTrafficAllowed(applicationName).isReady();
    }

    @Override
    public HealthCheckValidator getValidator(String applicationName) {
        // The status is recomputed on each validation, so later gatekeeper changes are seen.
        return () -> applicationTrafficAllowed(applicationName);
    }

    public HealthCheckValidator getApiValidator(Long apiId) {
        return () -> isApiTrafficAllowed(apiId);
    }

    private Predicate<Api> isBlocked() {
        return api -> api.getImplementation().gatekeeperStatus().isBlocked();
    }
}
