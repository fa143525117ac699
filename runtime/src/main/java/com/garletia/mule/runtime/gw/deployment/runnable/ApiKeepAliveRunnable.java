package com.garletia.mule.runtime.gw.deployment.runnable;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.exception.NormalizedExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.KeepAlivePayloadFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import org.slf4j.Logger;

/**
 * Runnable which executes periodically and tells the platform that each tracked API whose application is
 * started is alive here, with its gatekeeper, policies and contracts state.
 */
public class ApiKeepAliveRunnable extends GatewayPollerRunnable {

  private static final String KEEP_ALIVE_DESCRIPTION = "perform keep alive request for API";
  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiKeepAliveRunnable.class);

  private final NormalizedExceptionMessageLogger normalizedLogger = new RecoverableExceptionMessageLogger(LOGGER);
  private final KeepAlivePayloadFactory keepAlivePayloadFactory;

  public ApiKeepAliveRunnable(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory,
                              KeepAlivePayloadFactory keepAlivePayloadFactory, BackoffBarrier backoffBarrier,
                              BackoffConfiguration backoffConfiguration) {
    super(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
    this.keepAlivePayloadFactory = keepAlivePayloadFactory;
  }

  /**
   * One keep-alive per started tracked API through one session, whose metadata the backoff reads. A failure for
   * one API is logged and the others go on.
   */
  @Override
  protected SessionMetadata execute() {
    return profiledExecution(() -> {
      // One session serves every API in the run, so the metadata returned covers all keep-alive
      // requests sent.
      final ApiPlatformSession platform = platformSessionFactory.create();

      for (Api api : apiTrackingService.getTrackedApis()) {
        try {
          // APIs whose application has not started are skipped and keep their previous entity tag.
          if (api.getImplementation().getFlow().getMuleContext().isStarted()) {
            keepAlive(api, platform);
          }
        } catch (Exception e) {
          normalizedLogger.warn(KEEP_ALIVE_DESCRIPTION, api, e);
        }
      }

      return platform.metadata();
    });
  }

  /**
   * The entity tag of the state sent is kept on the API, so the next keep-alive sends the state only if it
   * changed.
   */
  private void keepAlive(Api api, ApiPlatformSession platform) throws Exception {
    // The payload is built first so its entity tag can be stored once the request succeeds.
    final KeepAliveDto payload = keepAlivePayloadFactory.create(api);
    final TrackingInfo trackingInfo = api.getTrackingInfo();
    LOGGER.debug("Performing keep alive for {}", api);
    platform.activateEndpoint(trackingInfo.getOrganizationId(), trackingInfo.getEnvironmentId(), trackingInfo.getId(),
                              payload, trackingInfo.getKeepAliveEntityTag());
    // Reached only if activateEndpoint did not throw. After a failed send the old tag stays, and
    // the next run sends the state again.
    api.updateKeepAliveTrackingInfo(payload.eTag());
  }
}
