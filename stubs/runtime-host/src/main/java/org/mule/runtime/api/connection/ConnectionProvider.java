// Stand-in for the host SDK's ConnectionProvider.
package org.mule.runtime.api.connection;

public interface ConnectionProvider<C> {

  C connect() throws ConnectionException;

  void disconnect(C connection);

  ConnectionValidationResult validate(C connection);
}
