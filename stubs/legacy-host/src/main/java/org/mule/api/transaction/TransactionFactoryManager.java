// Stand-in for the older-generation host's org.mule.api.transaction.TransactionFactoryManager (the context's transaction factories): called members only.
package org.mule.api.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionFactoryManager {
    private final Map<Class<?>, TransactionFactory> factories = new ConcurrentHashMap<>();

    public void registerTransactionFactory(Class<?> type, TransactionFactory factory) {
        if (factory == null) factories.remove(type); else factories.put(type, factory);
    }

    public TransactionFactory getTransactionFactoryFor(Class<?> type) { return factories.get(type); }
}
