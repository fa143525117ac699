package com.garletia.mule.runtime.gw.metrics.event.information;

import java.io.Serializable;

/**
 * The platform client's settings as reported in metrics (frequencies in seconds).
 */
public class PlatformInformation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long apisPollFrequency;
  private final long clientsPollFrequency;
  private final long apiKeepAliveFrequency;
  private final boolean proxyConfigured;
  private final boolean backoffEnabled;

  /**
   * The three frequencies are all longs in seconds, in the order apis poll, clients poll,
   * keep-alive. Swapping them compiles without error.
   */
  public PlatformInformation(long apisPollFrequency, long clientsPollFrequency, long apiKeepAliveFrequency,
                             boolean proxyConfigured, boolean backoffEnabled) {
    this.apisPollFrequency = apisPollFrequency;
    this.clientsPollFrequency = clientsPollFrequency;
    this.apiKeepAliveFrequency = apiKeepAliveFrequency;
    // The two flags follow in the order proxyConfigured, then backoffEnabled.
    this.proxyConfigured = proxyConfigured;
    this.backoffEnabled = backoffEnabled;
  }

  public long getApisPollFrequency() {
    return apisPollFrequency;
  }

  public long getClientsPollFrequency() {
    return clientsPollFrequency;
  }

  public long getApiKeepAliveFrequency() {
    return apiKeepAliveFrequency;
  }

  public boolean isProxyConfigured() {
    return proxyConfigured;
  }

  public boolean isBackoffEnabled() {
    return backoffEnabled;
  }
}
