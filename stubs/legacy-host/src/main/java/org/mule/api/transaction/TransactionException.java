// Stand-in for the older-generation host's org.mule.api.transaction.TransactionException: called members only.
package org.mule.api.transaction;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class TransactionException extends MuleException {
    public TransactionException(Message message) { super(message); }

    public TransactionException(Throwable cause) { super(cause); }
}
