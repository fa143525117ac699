// Stand-in for the older-generation host's org.mule.api.transaction.TransactionConfig: called members only.
package org.mule.api.transaction;

public interface TransactionConfig {
    int getTimeout();
}
