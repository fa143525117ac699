package com.garletia.mule.runtime.bti.internal.xa;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import bitronix.tm.internal.XAResourceHolderState;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceObjectFactory;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.RecoveryXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAResourceProducer;
import bitronix.tm.resource.common.XAStatefulHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.xa.XAResource;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * Makes the XA connections of a connection provider known to the Bitronix transaction manager: registered under its unique
 * name on init, it lets the manager find the holder of an enlisted XA resource and recover with one of its connections.
 */
public abstract class AbstractMuleXAResourceProducer extends ResourceBean implements XAResourceProducer {

  /**
   * Triggered with the resource's unique name whenever setFailed(true) is called.
   */
  public static final String XA_RESOURCE_FAILED_ALERT = "BTI_XA_RESOURCE_FAILED";

  private transient AlertingSupport alertingSupport;
  private transient volatile boolean failed;
  /**
   * Copy-on-write lets close and findXAResourceHolder iterate while other threads add or remove
   * holders.
   */
  private final transient List<MuleXAResourceHolder> holders = new CopyOnWriteArrayList<>();
  private transient MuleXAResourceHolder recoveryHolder;

  public void setAlertingSupport(AlertingSupport alertingSupport) {
    this.alertingSupport = alertingSupport;
  }

  @Override
  public void init() {
    try {
      // Registration needs a unique name not already registered, and Bitronix may recover the
      // resource right away, so subclasses must be able to hand out a recovery connection by now.
      ResourceRegistrar.register(this);
    } catch (RecoveryException e) {
      throw new MuleRuntimeException(createStaticMessage("Could not register XA resource '" + getUniqueName() + "'"), e);
    }
  }

  @Override
  public void close() {
    // Unregistered first, so the manager stops finding these holders before they are closed.
    ResourceRegistrar.unregister(this);
    for (MuleXAResourceHolder holder : holders) {
      holder.close();
    }
    holders.clear();
  }

  protected void addHolder(MuleXAResourceHolder holder) {
    holders.add(holder);
  }

  protected void removeHolder(MuleXAResourceHolder holder) {
    holders.remove(holder);
  }

  /**
   * A connection to ask its XA resource for the transactions to recover.
   */
  protected abstract MuleXAResourceHolder createRecoveryHolder() throws Exception;

  /**
   * Gives back the connection used for recovery.
   */
  protected abstract void releaseRecoveryHolder(MuleXAResourceHolder holder);

  @Override
  public XAResourceHolderState startRecovery() throws RecoveryException {
    try {
      recoveryHolder = createRecoveryHolder();
    } catch (Exception e) {
      throw new RecoveryException("Cannot get a connection to recover XA resource '" + getUniqueName() + "'", e);
    }
    return new XAResourceHolderState(new RecoveryXAResourceHolder(recoveryHolder), this);
  }

  @Override
  public void endRecovery() {
    if (recoveryHolder != null) {
      releaseRecoveryHolder(recoveryHolder);
      // Cleared so a second endRecovery does nothing.
      recoveryHolder = null;
    }
  }

  @Override
  public void setFailed(boolean failed) {
    this.failed = failed;
    // Only a change to failed raises the alert; with no alerting support set, only the flag is
    // kept.
    if (failed && alertingSupport != null) {
      alertingSupport.triggerAlert(XA_RESOURCE_FAILED_ALERT, getUniqueName());
    }
  }

  public boolean isFailed() {
    return failed;
  }

  @Override
  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    for (MuleXAResourceHolder holder : holders) {
      // Matched by identity, not equals. Null tells the manager that the resource is not held by
      // this producer.
      if (holder.getXAResource() == xaResource) {
        return holder;
      }
    }
    return null;
  }

  @Override
  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) {
    // Bitronix never builds connections for this producer: they come only from the connection
    // provider.
    throw new UnsupportedOperationException("Connections come from the connection provider, not from an XA factory");
  }

  @Override
  public Reference getReference() {
    // The reference carries only the unique name the resource is registered under.
    return new Reference(getClass().getName(), new StringRefAddr("uniqueName", getUniqueName()),
                         ResourceObjectFactory.class.getName(), null);
  }
}
