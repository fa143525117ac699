/*
 * Adapts a SAP client session to Mule's single-resource transaction: the bound key is a
 * SapJcoClient and the resource is a SapJcoSession. Binding starts the SAP transaction, and commit
 * and rollback delegate to the client with that session, each wrapping failures in
 * TransactionException.
 */
package com.garletia.mule.transport.sap;

import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.SapJcoSession;

import org.mule.api.MuleContext;
import org.mule.api.transaction.TransactionException;
import org.mule.transaction.AbstractSingleResourceTransaction;

public class SapTransaction extends AbstractSingleResourceTransaction {

  public SapTransaction(MuleContext muleContext) {
    super(muleContext);
  }

  private SapJcoClient getClient() {
    // Casts the bound key; getKeyType restricts binding to SapJcoClient.
    return (SapJcoClient) key;
  }

  private SapJcoSession getSession() {
    return (SapJcoSession) resource;
  }

  @Override
  protected void doBegin() throws TransactionException {
  }

  @Override
  protected void doCommit() throws TransactionException {
    try {
      getClient().commit(getSession());
    } catch (Exception ex) {
      throw new TransactionException(ex);
    }
  }

  @Override
  protected void doRollback() throws TransactionException {
    try {
      getClient().rollback(getSession());
    } catch (Exception ex) {
      throw new TransactionException(ex);
    }
  }

  @Override
  public void bindResource(Object key, Object resource) throws TransactionException {
    // Runs first so key and resource are stored before getClient and getSession read them.
    super.bindResource(key, resource);
    try {
      getClient().beginTransaction(getSession());
    } catch (Exception ex) {
      throw new TransactionException(ex);
    }
  }

  @Override
  protected Class<SapJcoSession> getResourceType() {
    return SapJcoSession.class;
  }

  @Override
  protected Class<SapJcoClient> getKeyType() {
    return SapJcoClient.class;
  }

}
