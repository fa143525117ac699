// Stand-in for the older-generation host's org.mule.api.transaction.TransactionConfig: called members only.
package org.mule.api.transaction;

public interface TransactionConfig {
    byte ACTION_NONE = 0;
    byte ACTION_ALWAYS_BEGIN = 1;
    byte ACTION_BEGIN_OR_JOIN = 2;

    /**
     * The host declares these abstract; this stub is never transacted.
     */
    default boolean isTransacted() { return false; }

    default byte getAction() { return ACTION_NONE; }
    int getTimeout();
}
