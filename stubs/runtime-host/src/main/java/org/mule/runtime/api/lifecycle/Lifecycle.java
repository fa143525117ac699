// Stand-in for the runtime host's full lifecycle.
package org.mule.runtime.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable {
}
