package com.garletia.mule.cassandradb.process;

import com.garletia.mule.cassandradb.adapters.CassandraDBConnectorConnectionIdentifierAdapter;
import com.garletia.mule.cassandradb.connection.ConnectionManager;
import com.garletia.mule.cassandradb.connection.UnableToAcquireConnectionException;
import com.garletia.mule.cassandradb.connection.UnableToReleaseConnectionException;
import com.garletia.mule.cassandradb.connectivity.CassandraDBConnectorConnectionKey;
import com.garletia.mule.cassandradb.processors.AbstractConnectedProcessor;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessInterceptor;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.devkit.processor.ExpressionEvaluatorSupport;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * Takes a connection from the manager for the operation and gives it back afterwards. The key is
 * the processor's own username and password when it has them, else the manager's, evaluated
 * against the event. A failure of a type the callback manages means the connection is broken: it
 * is destroyed instead of given back.
 */
public class ManagedConnectionProcessInterceptor<T> extends ExpressionEvaluatorSupport
    implements ProcessInterceptor<T, CassandraDBConnectorConnectionIdentifierAdapter> {

    private final ProcessInterceptor<T, CassandraDBConnectorConnectionIdentifierAdapter> next;
    private final ConnectionManager<CassandraDBConnectorConnectionKey, CassandraDBConnectorConnectionIdentifierAdapter> connectionManager;
    private final MuleContext muleContext;

    public ManagedConnectionProcessInterceptor(ProcessInterceptor<T, CassandraDBConnectorConnectionIdentifierAdapter> next,
            ConnectionManager<CassandraDBConnectorConnectionKey, CassandraDBConnectorConnectionIdentifierAdapter> connectionManager,
            MuleContext muleContext) {
        this.next = next;
        this.connectionManager = connectionManager;
        this.muleContext = muleContext;
    }

    public T execute(ProcessCallback<T, CassandraDBConnectorConnectionIdentifierAdapter> processCallback,
                     CassandraDBConnectorConnectionIdentifierAdapter object, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
        CassandraDBConnectorConnectionKey key;
        // The processor's credentials are used only when its username is non-null. A password set
        // without a username is ignored, and the manager's key is used.
        if (messageProcessor instanceof AbstractConnectedProcessor && ((AbstractConnectedProcessor) messageProcessor).getUsername() != null) {
            AbstractConnectedProcessor processor = (AbstractConnectedProcessor) messageProcessor;
            key = new CassandraDBConnectorConnectionKey((String) evaluateAndTransform(muleContext, event, String.class, null, processor.getUsername()),
                                                        (String) evaluateAndTransform(muleContext, event, String.class, null, processor.getPassword()));
        } else if (event != null) {
            key = connectionManager.getEvaluatedConnectionKey(event);
        } else {
            key = connectionManager.getDefaultConnectionKey();
        }
        // The incoming object argument is not used; the next interceptor receives the pooled
        // connection instead.
        return run(processCallback, key, connection -> next.execute(processCallback, connection, messageProcessor, event));
    }

    public T execute(ProcessCallback<T, CassandraDBConnectorConnectionIdentifierAdapter> processCallback,
                     CassandraDBConnectorConnectionIdentifierAdapter object, Filter filter, MuleMessage message) throws Exception {
        // Filter calls carry no event, so they always use the default key.
        return run(processCallback, connectionManager.getDefaultConnectionKey(), connection -> next.execute(processCallback, connection, filter, message));
    }

    private interface Step<T> {
        T run(CassandraDBConnectorConnectionIdentifierAdapter connection) throws Exception;
    }

    /**
     * Every connection acquired here is handed back through exactly one of release or destroy,
     * whether the step succeeds or throws.
     */
    private T run(ProcessCallback<T, CassandraDBConnectorConnectionIdentifierAdapter> processCallback,
                  CassandraDBConnectorConnectionKey key, Step<T> step) throws Exception {
        CassandraDBConnectorConnectionIdentifierAdapter connection;
        try {
            connection = connectionManager.acquireConnection(key);
        } catch (Exception e) {
            throw new UnableToAcquireConnectionException(e);
        }
        T result;
        try {
            result = step.run(connection);
        } catch (Exception e) {
            // A managed exception type marks the connection as unusable, so it is closed instead
            // of pooled. Other failures leave it reusable.
            if (isManaged(processCallback, e)) {
                connectionManager.destroyConnection(key, connection);
            } else {
                release(key, connection);
            }
            // The operation's exception is rethrown unchanged. If release or destroy throws first,
            // that exception replaces it.
            throw e;
        }
        // Release happens only after success. If release fails, the result is lost and
        // UnableToReleaseConnectionException is thrown.
        release(key, connection);
        return result;
    }

    private void release(CassandraDBConnectorConnectionKey key, CassandraDBConnectorConnectionIdentifierAdapter connection) throws UnableToReleaseConnectionException {
        try {
            connectionManager.releaseConnection(key, connection);
        } catch (Exception e) {
            throw new UnableToReleaseConnectionException(e);
        }
    }

    /**
     * isInstance also matches subclasses of the managed types. A null list means no exception is
     * managed.
     */
    private static boolean isManaged(ProcessCallback<?, ?> processCallback, Exception e) {
        if (processCallback.getManagedExceptions() != null) {
            for (Class<? extends Exception> type : processCallback.getManagedExceptions()) {
                if (type.isInstance(e)) {
                    return true;
                }
            }
        }
        return false;
    }
}
