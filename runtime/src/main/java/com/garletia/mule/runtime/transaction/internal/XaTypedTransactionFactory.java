package com.garletia.mule.runtime.transaction.internal;

import org.mule.runtime.api.tx.TransactionType;
import org.mule.runtime.core.api.transaction.TypedTransactionFactory;
import org.mule.runtime.core.internal.transaction.xa.XaTransactionFactory;

/**
 * This class will provide to the registry the transaction factory for xa operations
 */
public class XaTypedTransactionFactory extends XaTransactionFactory implements TypedTransactionFactory {

  /**
   * Tags this factory as XA; transaction creation itself is inherited unchanged from
   * XaTransactionFactory.
   */
  @Override
  public TransactionType getType() {
    return TransactionType.XA;
  }
}
