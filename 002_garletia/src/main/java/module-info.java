/**
 * Registers XaTypedTransactionFactory as this module's TypedTransactionFactory service provider
 * for ServiceLoader.
 */
module com.garletia.mule.runtime.xa {
    requires org.mule.runtime.core;
    provides org.mule.runtime.core.api.transaction.TypedTransactionFactory with com.garletia.mule.runtime.transaction.internal.XaTypedTransactionFactory;
}
