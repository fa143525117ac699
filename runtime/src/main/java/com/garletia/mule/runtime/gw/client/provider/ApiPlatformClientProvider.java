package com.garletia.mule.runtime.gw.client.provider;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the runtime's API platform client and connects it: a connection that fails is retried under backoff by the
 * platform connection retrier until it succeeds. Once connected, the connection listeners are told, in the order they
 * were added.
 */
public class ApiPlatformClientProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiPlatformClientProvider.class);
  private static final String CONNECTION_KEY = "api-platform-connection";

  private final String runtimeId;
  private final RunnableRetrier<String> connectionRetrier;
  /**
   * Copy-on-write, so listeners can be added while a connect on a retry thread iterates them. Each
   * pass sees the list as it was when the pass began.
   */
  private final List<ApiPlatformClientConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
  private ApiPlatformClient client;
  /**
   * Volatile, so a shutdown called on another thread is seen by the next connect attempt,
   * including a pending retry.
   */
  private volatile boolean shutdown;

  public ApiPlatformClientProvider(String runtimeId, RunnableRetrier<String> connectionRetrier) {
    this.runtimeId = runtimeId;
    this.connectionRetrier = connectionRetrier;
    // Built from default settings. configureClient only checks the settings it is given.
    this.client = new ApiPlatformClient(new GatewayConfiguration().platformClient());
  }

  public ApiPlatformClient getClient() {
    return client;
  }

  /**
   * True when the settings give the client id and secret the client connects with.
   */
  public boolean configureClient(GatewayConfiguration configuration) {
    PlatformClientConfiguration platformClient = configuration.platformClient();
    // Only null counts as missing. Empty values pass this check.
    if (platformClient.getClientId() == null || platformClient.getClientSecret() == null) {
      LOGGER.warn("API platform client is not configured: {} and {} must be set", PlatformClientConfiguration.CLIENT_ID,
                  PlatformClientConfiguration.CLIENT_SECRET);
      return false;
    }
    LOGGER.debug("API platform client of runtime {} configured for {}", runtimeId, platformClient.getPlatformUri());
    return true;
  }

  public void addConnectionListener(ApiPlatformClientConnectionListener listener) {
    connectionListeners.add(listener);
  }

  /**
   * Connects now; if that fails, the connection is retried under backoff.
   */
  public void connectClient() {
    try {
      connect();
    } catch (RuntimeException e) {
      LOGGER.warn("Could not connect to the API platform, the connection will be retried. {}",
                  ExceptionDescriptor.errorMessage(e));
      // All attempts share one key, so the retrier tracks them as one connection.
      connectionRetrier.scheduleRetry(CONNECTION_KEY, this::connect);
    }
  }

  public void shutdown() {
    shutdown = true;
  }

  private void connect() {
    // After shutdown, both the first try and any pending retry return without connecting or
    // telling listeners.
    if (shutdown) {
      return;
    }
    client.connect();
    LOGGER.info("Connected to the API platform");
    // Listeners are told only after client.connect() returned. A listener that throws skips those
    // after it. On the first try this schedules a retry that reconnects and tells every listener
    // again.
    connectionListeners.forEach(ApiPlatformClientConnectionListener::onClientConnected);
  }
}
