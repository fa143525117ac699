// Stand-in for the runtime host's lifecycle state of a deployment.
package org.mule.runtime.core.api.lifecycle;

public interface LifecycleState {

  boolean isStarted();

  boolean isStopped();
}
