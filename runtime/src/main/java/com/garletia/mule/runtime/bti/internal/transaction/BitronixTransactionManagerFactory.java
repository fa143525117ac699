package com.garletia.mule.runtime.bti.internal.transaction;

import static com.garletia.mule.runtime.bti.api.util.BitronixConfigurationUtil.createUniqueIdForServer;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.Configuration;
import bitronix.tm.TransactionManagerServices;

import java.io.File;

import javax.transaction.TransactionManager;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * {@code bti:transaction-manager}: starts the Bitronix transaction manager of this server, with its transaction logs under
 * the runtime's working directory ({@code mule.working.dir}, else the temporary directory), and stops it on dispose; a
 * manager already running when it initialises is used, and left running.
 */
public class BitronixTransactionManagerFactory implements Initialisable, Disposable {

  public static final String WORKING_DIR_PROPERTY = "mule.working.dir";

  private BitronixTransactionManager transactionManager;

  private boolean ownsTransactionManager;

  @Override
  public void initialise() {
    // Bitronix takes configuration changes only before the manager starts, so settings are applied
    // only when none is running.
    if (!TransactionManagerServices.isTransactionManagerRunning()) {
      // For example mule.working.dir "/opt/app/work" puts the logs in
      // "/opt/app/work/bitronix/btm1.tlog" and "btm2.tlog".
      File logDir = new File(System.getProperty(WORKING_DIR_PROPERTY, System.getProperty("java.io.tmpdir")), "bitronix");
      // The result is ignored; a directory that already exists is fine.
      logDir.mkdirs();
      Configuration configuration = TransactionManagerServices.getConfiguration();
      configuration.setServerId(createUniqueIdForServer());
      configuration.setLogPart1Filename(new File(logDir, "btm1.tlog").getAbsolutePath());
      configuration.setLogPart2Filename(new File(logDir, "btm2.tlog").getAbsolutePath());
      configuration.setDisableJmx(true);
      // Only a manager started here is shut down on dispose; one found running is left to whoever
      // started it.
      ownsTransactionManager = true;
    }
    // Starts the manager with the configuration above if it is not running yet.
    transactionManager = TransactionManagerServices.getTransactionManager();
  }

  public TransactionManager getTransactionManager() {
    return transactionManager;
  }

  @Override
  public void dispose() {
    // A second dispose finds null and does nothing.
    if (transactionManager != null) {
      if (ownsTransactionManager) {
        transactionManager.shutdown();
        ownsTransactionManager = false;
      }
      transactionManager = null;
    }
  }
}
