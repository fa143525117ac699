// Stand-in for the runtime host's full lifecycle: initialise, start, stop, dispose.
package org.mule.runtime.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable {
}
