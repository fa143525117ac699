// Stand-in for the runtime host's transaction bound to the current thread.
package org.mule.runtime.core.api.transaction;

public interface Transaction {

  int getTimeout();
}
