// Stand-in for the runtime host type org.mule.sdk.api.connectivity.TransactionalConnection: called members only.
package org.mule.sdk.api.connectivity;

public interface TransactionalConnection {
  void begin() throws Exception;
  void commit() throws Exception;
  void rollback() throws Exception;
}
