// Stand-in for the runtime host type org.mule.runtime.api.connection.ConnectionHandler: called members only.
package org.mule.runtime.api.connection;

public interface ConnectionHandler<T> {
  T getConnection() throws ConnectionException;
  /** Gives the connection back to its pool, or closes it when not pooled. */
  void release();
  /** Drops a connection that is no longer usable. */
  void invalidate();
}
