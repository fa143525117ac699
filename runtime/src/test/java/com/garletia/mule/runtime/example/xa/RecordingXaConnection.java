package com.garletia.mule.runtime.example.xa;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * The connector's part for the XA examples and tests: a connection whose XA resource writes down what the transaction
 * manager asks of it, a provider of them, and the plain strategy of one new connection per use that the host would put
 * under the XA strategies.
 */
public class RecordingXaConnection implements XATransactionalConnection {

  public final String name;
  /**
   * CopyOnWriteArrayList, because the transaction manager may add entries from its own threads
   * while the test reads them; entries keep the order of the calls.
   */
  public final List<String> calls = new CopyOnWriteArrayList<>();
  private final XAResource xaResource = new XAResource() {

    @Override
    public void start(Xid xid, int flags) {
      calls.add("start");
    }

    @Override
    public void end(Xid xid, int flags) {
      calls.add("end");
    }

    @Override
    public int prepare(Xid xid) {
      calls.add("prepare");
      // Always votes XA_OK, so a prepared branch always goes on to commit unless another resource
      // fails.
      return XA_OK;
    }

    @Override
    public void commit(Xid xid, boolean onePhase) {
      // One-phase commits are written down apart, so tests can tell a single-resource commit from
      // the second phase of two-phase commit.
      calls.add(onePhase ? "commit-one-phase" : "commit");
    }

    @Override
    public void rollback(Xid xid) {
      calls.add("rollback");
    }

    @Override
    public Xid[] recover(int flag) {
      // Reports no in-doubt branches, so recovery finds nothing here to finish.
      return new Xid[0];
    }

    @Override
    public void forget(Xid xid) {}

    @Override
    public boolean isSameRM(XAResource other) {
      // True only for this very resource object, so two connections are never joined as one
      // resource manager.
      return other == this;
    }

    @Override
    public int getTransactionTimeout() {
      return 0;
    }

    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException {
      // Refuses any timeout; getTransactionTimeout stays 0.
      return false;
    }
  };

  public RecordingXaConnection(String name) {
    this.name = name;
  }

  @Override
  public XAResource getXAResource() {
    return xaResource;
  }

  @Override
  public void close() {
    // Only writes down the close; calls made earlier stay readable afterwards.
    calls.add("close");
  }

  @Override
  public void begin() {}

  @Override
  public void commit() {}

  @Override
  public void rollback() {}

  /** Makes connections named after the config, numbered; a non-XA one when xa is false. */
  public static ConnectionProvider<TransactionalConnection> provider(String configName, boolean xa,
                                                                     List<TransactionalConnection> made) {
    return new ConnectionProviderWrapper<>(new ConnectionProvider<TransactionalConnection>() {

      @Override
      public TransactionalConnection connect() {
        // The name's number is made.size() before the add, so the first connection of "cfg" is
        // "cfg-0" and the second "cfg-1". A non-XA connection writes nothing down.
        TransactionalConnection connection = xa ? new RecordingXaConnection(configName + "-" + made.size())
            : new TransactionalConnection() {

              @Override
              public void begin() {}

              @Override
              public void commit() {}

              @Override
              public void rollback() {}
            };
        made.add(connection);
        return connection;
      }

      @Override
      public ConnectionValidationResult validate(TransactionalConnection connection) {
        return ConnectionValidationResult.success();
      }

      @Override
      public void disconnect(TransactionalConnection connection) {
        // Only recording connections are closed; disconnecting a non-XA one does nothing.
        if (connection instanceof RecordingXaConnection) {
          ((RecordingXaConnection) connection).close();
        }
      }
    }, configName);
  }

  /** One new connection per handler, disconnected on release. */
  public static ConnectionManagementStrategy<TransactionalConnection> perUse(ConnectionProvider<TransactionalConnection> provider) {
    return new ConnectionManagementStrategy<TransactionalConnection>(provider) {

      @Override
      public ConnectionHandler<TransactionalConnection> getConnectionHandler() throws ConnectionException {
        // Connects per handler, so no two handlers share a connection.
        TransactionalConnection connection = connectionProvider.connect();
        return new ConnectionHandlerAdapter<TransactionalConnection>() {

          @Override
          public TransactionalConnection getConnection() {
            return connection;
          }

          @Override
          public void release() {
            // Release and invalidate both disconnect, so a connection is never handed out again
            // after either.
            connectionProvider.disconnect(connection);
          }

          @Override
          public void invalidate() {
            connectionProvider.disconnect(connection);
          }

          @Override
          public void close() throws MuleException {
            release();
          }
        };
      }

      // Nothing to close: each connection was disconnected by its own handler.
      @Override
      public void close() {}
    };
  }
}
