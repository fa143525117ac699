// Stand-in for the runtime host type org.mule.runtime.core.internal.connection.ConnectionProviderWrapper: called members only.
package org.mule.runtime.core.internal.connection;

import java.util.Optional;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
/** A provider the host wraps around the one a config declares; knows the config's name. */
public class ConnectionProviderWrapper<C> implements ConnectionProvider<C> {
  private final ConnectionProvider<C> delegate;
  private final String ownerConfigName;
  public ConnectionProviderWrapper(ConnectionProvider<C> delegate, String ownerConfigName) {
    this.delegate = delegate;
    this.ownerConfigName = ownerConfigName;
  }
  public Optional<String> getOwnerConfigName() { return Optional.ofNullable(ownerConfigName); }
  @Override public C connect() throws ConnectionException { return delegate.connect(); }
  @Override public void disconnect(C connection) { delegate.disconnect(connection); }
  @Override public org.mule.runtime.api.connection.ConnectionValidationResult validate(C connection) { return delegate.validate(connection); }
}
