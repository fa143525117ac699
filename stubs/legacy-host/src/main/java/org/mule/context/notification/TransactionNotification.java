// Stand-in for the older-generation host's org.mule.context.notification.TransactionNotification: a transaction
// committed or rolled back, with the transaction's id.
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;
import org.mule.api.transaction.Transaction;

public class TransactionNotification extends ServerNotification {
    public static final int TRANSACTION_BEGAN = 901;
    public static final int TRANSACTION_COMMITTED = 902;
    public static final int TRANSACTION_ROLLEDBACK = 903;

    private final String transactionStringId;

    public TransactionNotification(Transaction transaction, int action) {
        super(transaction, action);
        this.transactionStringId = transaction.getId();
    }

    public String getTransactionStringId() { return transactionStringId; }
}
