// Stand-in for the runtime host's startup listener: told once the container has started and deployed the
// applications found at start.
package org.mule.runtime.module.deployment.api;

public interface StartupListener {

  void onAfterStartup();
}
