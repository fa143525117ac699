package com.garletia.mule.runtime.gw.policies.offline;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the offline policies folder ($mule.home/policies/offline-policies) and hands created, changed and deleted
 * policy definition files to an {@link OfflinePolicyListener}.
 */
public class OfflinePolicyWatcher implements Lifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(OfflinePolicyWatcher.class);
  /**
   * The folder is polled every 500 ms, so a change can take up to half a second to reach the
   * listener.
   */
  private static final long POLL_INTERVAL_MILLIS = 500;

  private final OfflinePolicyListener listener;
  private FileAlterationMonitor monitor;

  public OfflinePolicyWatcher(MultiplexingPolicyDeploymentService policyDeploymentService) {
    this.listener = new OfflinePolicyListener(policyDeploymentService);
  }

  @Override
  public void initialise() {
    // The folder path is resolved once here. Changing it later does not move the watch. initialise
    // must run before start, or monitor is still null.
    FileAlterationObserver observer = new FileAlterationObserver(PolicyFolders.getOfflinePoliciesFolder());
    observer.addListener(listener);
    monitor = new FileAlterationMonitor(POLL_INTERVAL_MILLIS, observer);
  }

  @Override
  public void start() {
    try {
      monitor.start();
      LOGGER.debug("Watching offline policies in {}", PolicyFolders.getOfflinePoliciesFolder());
    } catch (Exception e) {
      // A failure to start is rethrown, so the lifecycle cannot continue without the watcher.
      throw new IllegalStateException("Offline policies folder cannot be watched", e);
    }
  }

  @Override
  public void stop() {
    try {
      // A failure to stop is only logged, so shutdown goes on even if the monitor was not running.
      monitor.stop();
    } catch (Exception e) {
      LOGGER.warn("Error stopping the offline policies watcher: {}", e.getMessage());
    }
  }

  @Override
  public void dispose() {}
}
