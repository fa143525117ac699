// Stand-in for the runtime host type org.mule.runtime.api.lifecycle.Lifecycle: called members only.
package org.mule.runtime.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable {}
