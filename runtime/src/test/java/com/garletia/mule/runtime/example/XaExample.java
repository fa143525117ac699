package com.garletia.mule.runtime.example;

import com.garletia.mule.runtime.bti.internal.connection.BtiXAConnectionManagementStrategyFactory;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixTransactionManagerFactory;
import com.garletia.mule.runtime.example.xa.RecordingXaConnection;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.transaction.TransactionManager;

import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.api.transaction.TypedTransactionFactory;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.XAConnectionManagementStrategyFactory;
import org.mule.sdk.api.connectivity.TransactionalConnection;

/**
 * An XA transaction over connections of several configs: starts the Bitronix transaction manager
 * ({@code bti:transaction-manager}), puts each config's connections under the BTI strategy the runtime finds by SPI, uses one
 * connection of each inside a transaction and commits or rolls back. Prints what each XA resource was asked.
 * Usage: XaExample commit|rollback CONFIG_NAME...
 */
public class XaExample {

  public static void main(String[] args) throws Exception {
    // Throws NoSuchElementException when no TypedTransactionFactory is registered by SPI.
    TypedTransactionFactory txFactory = ServiceLoader.load(TypedTransactionFactory.class).findFirst().orElseThrow();
    System.out.println("transaction factory for " + txFactory.getType() + ": " + txFactory.getClass().getSimpleName());
    // Must be set before initialise. A new temporary directory gives each run an empty working
    // directory.
    System.setProperty(BitronixTransactionManagerFactory.WORKING_DIR_PROPERTY,
                       Files.createTempDirectory("xa-example").toString());
    BitronixTransactionManagerFactory tmFactory = new BitronixTransactionManagerFactory();
    tmFactory.initialise();
    TransactionManager tm = tmFactory.getTransactionManager();

    BtiXAConnectionManagementStrategyFactory strategyFactory = (BtiXAConnectionManagementStrategyFactory) ServiceLoader
        .load(XAConnectionManagementStrategyFactory.class).findFirst().orElseThrow();
    strategyFactory.setMuleConfiguration(() -> "xa-example");
    List<ConnectionManagementStrategy<TransactionalConnection>> strategies = new ArrayList<>();
    List<RecordingXaConnection> used = new ArrayList<>();
    // The transaction starts before any connection is taken, so each connection can be enlisted in
    // it.
    tm.begin();
    // Starts at 1 because args[0] is the outcome. Any word other than "commit" rolls back.
    for (int i = 1; i < args.length; i++) {
      ConnectionProvider<TransactionalConnection> provider = RecordingXaConnection.provider(args[i], true, new ArrayList<>());
      ConnectionManagementStrategy<TransactionalConnection> strategy = strategyFactory
          .managePooledForXa(RecordingXaConnection.perUse(provider), RecordingXaConnection.perUse(provider), provider);
      strategies.add(strategy);
      ConnectionHandler<TransactionalConnection> handler = strategy.getConnectionHandler();
      RecordingXaConnection connection = (RecordingXaConnection) handler.getConnection();
      tm.getTransaction().enlistResource(connection.getXAResource());
      // The handler is released as soon as its resource is enlisted. The connection stays in
      // "used" so its recorded calls can be printed after commit or rollback.
      handler.release();
      used.add(connection);
    }
    if (args[0].equals("commit")) {
      tm.commit();
    } else {
      tm.rollback();
    }
    for (RecordingXaConnection connection : used) {
      System.out.println(connection.name + ": " + connection.calls);
    }
    // Strategies close only after the transaction has ended, and the transaction manager is
    // disposed last.
    for (ConnectionManagementStrategy<TransactionalConnection> strategy : strategies) {
      strategy.close();
    }
    tmFactory.dispose();
  }
}
