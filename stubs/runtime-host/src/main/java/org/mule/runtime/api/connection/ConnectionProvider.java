// Stand-in for the runtime host type org.mule.runtime.api.connection.ConnectionProvider: called members only.
package org.mule.runtime.api.connection;

public interface ConnectionProvider<C> {
  C connect() throws ConnectionException;
  void disconnect(C connection);
  ConnectionValidationResult validate(C connection);
}
