package com.garletia.mule.runtime.gw.deployment.platform.interaction;

/**
 * A poller that only the primary node runs: it starts once the platform client is connected and this node is the
 * primary one (a runtime that is not in a cluster is primary from the start), whichever comes last.
 */
public class PrimaryNodePollerPlatformInteractionLifecycle extends PollerPlatformInteractionLifecycle
    implements PrimaryNodeListener {

  private boolean connected;
  private boolean primaryNode;

  public PrimaryNodePollerPlatformInteractionLifecycle(GatewayPoller poller, boolean primaryNode) {
    super(poller);
    this.primaryNode = primaryNode;
  }

  /**
   * The connection is remembered even on a node that is not primary, so a later primaryNode() can
   * still start the poller.
   */
  @Override
  public synchronized void onClientConnected() {
    connected = true;
    if (primaryNode) {
      super.onClientConnected();
    }
  }

  @Override
  public synchronized void primaryNode() {
    // Only the first promotion acts. A repeated notice never starts the poller a second time.
    if (!primaryNode) {
      primaryNode = true;
      if (connected) {
        super.onClientConnected();
      }
    }
  }
}
