// Stand-in for the older-generation host's org.mule.api.transaction.Transaction: called members only.
package org.mule.api.transaction;

public interface Transaction {
    int getTimeout();

    default String getId() { return null; }

    default boolean isXA() { return false; }

    default void setRollbackOnly() { }
}
