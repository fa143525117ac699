/*
 * Creates a SapTransaction and begins it straight away; isTransacted returning true tells Mule
 * this factory opens real transactions.
 */
package com.garletia.mule.transport.sap;

import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transaction.TransactionFactory;

public class SapTransactionFactory implements TransactionFactory {

  @Override
  public Transaction beginTransaction(MuleContext muleContext) throws TransactionException {
    SapTransaction tx = new SapTransaction(muleContext);
    tx.begin();
    return tx;
  }

  @Override
  public boolean isTransacted() {
    return true;
  }

}
