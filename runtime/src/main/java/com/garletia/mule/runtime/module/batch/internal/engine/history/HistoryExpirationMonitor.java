package com.garletia.mule.runtime.module.batch.internal.engine.history;

/**
 * Monitors the batch job history kept on the {@link BatchJobInstanceStore store} and discards those job instances which have
 * expired.
 *
 */
public interface HistoryExpirationMonitor {

  /**
   * Starts monitoring for expired job history instances.
   */
  void beginMonitoring();

  /**
   * Stops the monitoring.
   */
  void stopMonitoring();
}
