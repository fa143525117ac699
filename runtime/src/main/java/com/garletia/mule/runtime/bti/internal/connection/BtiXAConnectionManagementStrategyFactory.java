/*
 * Creates the Bitronix XA connection management strategies when the runtime asks for XA handling.
 * `managePooledForXa` wraps an existing pooling strategy, which becomes the delegate, in the
 * non-pooled XA variant. `manageForXa` builds the variant that creates its own XA pool from the
 * given pooling profile. Both receive the injected configuration and alerting support, so the
 * setters must have run before either factory method is called, or null is passed on.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import jakarta.inject.Inject;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.XAConnectionManagementStrategyFactory;
import org.mule.sdk.api.connectivity.TransactionalConnection;

public class BtiXAConnectionManagementStrategyFactory implements XAConnectionManagementStrategyFactory {

  /**
   * Injected through the setters below and read on every factory call. The application id from
   * this configuration becomes part of each strategy's unique resource name.
   */
  private MuleConfiguration muleConfiguration;
  private AlertingSupport alertingSupport;

  /**
   * The given pooling strategy becomes the delegate, and pooling stays its responsibility. No
   * pooling profile is involved here.
   */
  @Override
  public <C extends TransactionalConnection> ConnectionManagementStrategy<C> managePooledForXa(ConnectionManagementStrategy<C> poolingStrategy,
                                                                                               ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                                                                               ConnectionProvider<C> connectionProvider) {
    return new BtiXAConnectionManagementStrategy<>(poolingStrategy, fallbackMgmtStrategy, connectionProvider, muleConfiguration,
                                                   alertingSupport);
  }

  /**
   * `xaPoolingProfile` supplies the producer's pool bounds, which are applied the first time an XA
   * connection is seen.
   */
  @Override
  public <C extends TransactionalConnection> ConnectionManagementStrategy<C> manageForXa(ConnectionManagementStrategy<C> mgmtStrategy,
                                                                                         ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                                                                         PoolingProfile xaPoolingProfile,
                                                                                         ConnectionProvider<C> connectionProvider) {
    return new BtiXAPooledConnectionManagementStrategy<>(mgmtStrategy, fallbackMgmtStrategy, xaPoolingProfile,
                                                         connectionProvider, muleConfiguration,
                                                         alertingSupport);
  }

  @Inject
  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    this.muleConfiguration = muleConfiguration;
  }

  @Inject
  public void setAlertingSupport(AlertingSupport alertingSupport) {
    this.alertingSupport = alertingSupport;
  }
}
