// Stand-in for the runtime host's lifecycle phase.
package org.mule.runtime.api.lifecycle;

public interface Disposable {
  void dispose();
}
