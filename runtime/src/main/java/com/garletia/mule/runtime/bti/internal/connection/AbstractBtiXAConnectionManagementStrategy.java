/*
 * Shared base for the Bitronix XA connection strategies. It holds a delegate strategy, which does
 * any pooling, and a fallback strategy, which is used to fetch and inspect connections. A unique
 * resource name is computed once at construction, and `configureResourceProducer` applies it to an
 * XA resource producer together with common settings. Subclasses decide when a producer is created
 * and call `configureResourceProducer` before using it. `close` closes only the delegate, so
 * subclasses close their producer first and then call `super.close()`.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static com.garletia.mule.runtime.bti.api.util.BitronixConfigurationUtil.createUniqueIdForServer;

import com.garletia.mule.runtime.bti.internal.xa.AbstractMuleXAResourceProducer;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.sdk.api.connectivity.TransactionalConnection;

abstract class AbstractBtiXAConnectionManagementStrategy<C extends TransactionalConnection>
    extends ConnectionManagementStrategy<C> {

  private final ConnectionManagementStrategy<C> delegateManagementStrategy;
  private final ConnectionManagementStrategy<C> fallbackMgmtStrategy;
  private final String uniqueName;
  private final AlertingSupport alertingSupport;

  protected AbstractBtiXAConnectionManagementStrategy(ConnectionManagementStrategy<C> delegateManagementStrategy,
                                                      ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                                      ConnectionProvider<C> connectionProvider,
                                                      MuleConfiguration muleConfiguration,
                                                      AlertingSupport alertingSupport) {
    super(connectionProvider);
    this.delegateManagementStrategy = delegateManagementStrategy;
    this.fallbackMgmtStrategy = fallbackMgmtStrategy;
    // Computed once, so every producer configured by this instance gets the same unique name.
    uniqueName = resolveUniqueName(connectionProvider, muleConfiguration);
    this.alertingSupport = alertingSupport;
  }

  /**
   * Starts from the provider's `toString()` and replaces it with the owner config name when the
   * provider is a `ConnectionProviderWrapper` that has one. For example, server id `S`,
   * application id `app1` and owner config `dbConfig` give `S-app1-dbConfig`.
   */
  private String resolveUniqueName(ConnectionProvider<C> connectionProvider, MuleConfiguration muleConfiguration) {
    String ownerConfigName = connectionProvider.toString();
    if (connectionProvider instanceof ConnectionProviderWrapper) {
      final ConnectionProviderWrapper<C> cpWrapper = (ConnectionProviderWrapper<C>) connectionProvider;
      ownerConfigName = (String) cpWrapper.getOwnerConfigName().orElse(ownerConfigName);
    }
    return createUniqueIdForServer() + "-" + muleConfiguration.getId() + "-" + ownerConfigName;
  }

  /**
   * Turns off automatic enlisting, allows local transactions, and sets the shared unique name and
   * alerting support. `init()` is called last, only after every setting above has been applied.
   */
  protected void configureResourceProducer(AbstractMuleXAResourceProducer resourceProducer) {
    resourceProducer.setAutomaticEnlistingEnabled(false);
    resourceProducer.setAllowLocalTransactions(true);
    resourceProducer.setUniqueName(uniqueName);
    resourceProducer.setAlertingSupport(alertingSupport);
    resourceProducer.init();
  }

  @Override
  public void close() throws MuleException {
    getDelegateManagementStrategy().close();
  }

  protected final ConnectionManagementStrategy<C> getDelegateManagementStrategy() {
    return delegateManagementStrategy;
  }

  /**
   * The fallback strategy is used by the XA to wrap "according to the pooling strategy" the connection given, while the
   * {@link #getDelegateManagementStrategy() delegate strategy} will eventually apply the pooling if needed.
   *
   * @return the fall back strategy
   */
  protected final ConnectionManagementStrategy<C> getFallbackMgmtStrategy() {
    return fallbackMgmtStrategy;
  }

  protected final String getUniqueName() {
    return uniqueName;
  }
}
