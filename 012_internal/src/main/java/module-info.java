/**
 * Add the default xa implementation for transaction management
 */
module com.garletia.mule.runtime.xa {

  requires org.mule.runtime.core;

  // Published as a service provider so the core can find it through ServiceLoader.
  provides org.mule.runtime.core.api.transaction.TypedTransactionFactory
      with com.garletia.mule.runtime.transaction.internal.XaTypedTransactionFactory;
}
