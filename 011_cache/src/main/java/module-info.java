/**
 * Requires Mule core and registers XaTypedTransactionFactory as its TypedTransactionFactory
 * service provider.
 */
module com.garletia.mule.runtime.xa {

  requires org.mule.runtime.core;

  provides org.mule.runtime.core.api.transaction.TypedTransactionFactory
      with com.garletia.mule.runtime.transaction.internal.XaTypedTransactionFactory;
}
