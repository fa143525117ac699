// Stand-in for the older-generation host's org.mule.api.lifecycle.Lifecycle: called members only.
package org.mule.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable {
}
