// Stand-in for the older-generation host's org.mule.transaction.AbstractSingleResourceTransaction: called members only.
package org.mule.transaction;

import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.config.i18n.MessageFactory;

/** A transaction over one resource: begin binds it to the thread, commit and rollback unbind it. */
public abstract class AbstractSingleResourceTransaction implements Transaction {
    protected final MuleContext muleContext;
    protected volatile Object key;
    protected volatile Object resource;

    protected AbstractSingleResourceTransaction(MuleContext muleContext) { this.muleContext = muleContext; }

    public int getTimeout() { return 0; }

    public void begin() throws TransactionException {
        doBegin();
        TransactionCoordination.getInstance().bindTransaction(this);
    }

    public void commit() throws TransactionException {
        try { doCommit(); } finally { TransactionCoordination.getInstance().unbindTransaction(this); }
    }

    public void rollback() throws TransactionException {
        try { doRollback(); } finally { TransactionCoordination.getInstance().unbindTransaction(this); }
    }

    public boolean hasResource(Object key) { return key != null && this.key == key; }

    public Object getResource(Object key) { return hasResource(key) ? resource : null; }

    public boolean supports(Object key, Object resource) {
        return getKeyType().isInstance(key) && getResourceType().isInstance(resource);
    }

    public void bindResource(Object key, Object resource) throws TransactionException {
        if (this.key != null) throw new TransactionException(MessageFactory.createStaticMessage("A resource is already bound"));
        this.key = key;
        this.resource = resource;
    }

    protected abstract void doBegin() throws TransactionException;
    protected abstract void doCommit() throws TransactionException;
    protected abstract void doRollback() throws TransactionException;
    protected abstract Class<?> getResourceType();
    protected abstract Class<?> getKeyType();
}
