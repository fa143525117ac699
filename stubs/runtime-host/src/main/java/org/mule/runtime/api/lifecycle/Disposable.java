// Stand-in for the runtime host's dispose lifecycle phase.
package org.mule.runtime.api.lifecycle;

public interface Disposable {

  void dispose();
}
