// Stand-in for the runtime host type org.mule.sdk.api.connectivity.XATransactionalConnection: called members only.
package org.mule.sdk.api.connectivity;

import javax.transaction.xa.XAResource;
public interface XATransactionalConnection extends TransactionalConnection {
  XAResource getXAResource();
  void close();
}
