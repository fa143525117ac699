// Stand-in for the runtime host type org.mule.runtime.api.lifecycle.Disposable: called members only.
package org.mule.runtime.api.lifecycle;

public interface Disposable {
  void dispose();
}
