/*
 * Runs connector operations through a fixed chain of three interceptors that the constructor
 * builds once. The outermost interceptor applies the connection manager's retry policy. It wraps
 * the interceptor that is given the connection manager, and that one in turn wraps the interceptor
 * that runs the process callback. Both execute overloads enter the chain at the retry interceptor:
 * one runs a message processor on an event, the other evaluates a filter against a message.
 */
package com.garletia.mule.cassandradb.connectivity;

import com.garletia.mule.cassandradb.adapters.CassandraDBConnectorConnectionIdentifierAdapter;
import com.garletia.mule.cassandradb.connection.ConnectionManager;
import com.garletia.mule.cassandradb.process.ManagedConnectionProcessInterceptor;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessInterceptor;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;
import org.mule.security.oauth.process.ProcessCallbackProcessInterceptor;
import org.mule.security.oauth.process.RetryProcessInterceptor;

public class ManagedConnectionProcessTemplate<P> implements
        ProcessTemplate<P, CassandraDBConnectorConnectionIdentifierAdapter> {

    /**
     * Outermost interceptor of the chain; the inner interceptors are held only through it.
     */
    private final ProcessInterceptor<P, CassandraDBConnectorConnectionIdentifierAdapter> processInterceptor;

    public ManagedConnectionProcessTemplate(
            ConnectionManager<CassandraDBConnectorConnectionKey, CassandraDBConnectorConnectionIdentifierAdapter> connectionManager,
            MuleContext muleContext) {

        // The chain is built innermost first, since each interceptor takes the one it wraps as a
        // constructor argument.
        ProcessInterceptor<P, CassandraDBConnectorConnectionIdentifierAdapter>
            processCallbackProcessInterceptor = new ProcessCallbackProcessInterceptor<P, CassandraDBConnectorConnectionIdentifierAdapter>();
        ProcessInterceptor<P, CassandraDBConnectorConnectionIdentifierAdapter>
            managedConnectionProcessInterceptor = new ManagedConnectionProcessInterceptor<>(
                processCallbackProcessInterceptor, connectionManager, muleContext);
        // The retry policy is read from the connection manager once, here, and not again on each
        // call.
        ProcessInterceptor<P, CassandraDBConnectorConnectionIdentifierAdapter>
            retryProcessInterceptor = new RetryProcessInterceptor<P, CassandraDBConnectorConnectionIdentifierAdapter>(
                managedConnectionProcessInterceptor, muleContext, connectionManager.getRetryPolicyTemplate());

        processInterceptor = retryProcessInterceptor;
    }

    @Override
    public P execute(
            ProcessCallback<P, CassandraDBConnectorConnectionIdentifierAdapter> processCallback,
            MessageProcessor messageProcessor, MuleEvent event) throws Exception {
        // null is passed for the adapter argument; of the three interceptors, only the
        // managed-connection one was given the connection manager.
        return processInterceptor.execute(processCallback, null, messageProcessor, event);
    }

    public P execute(
            ProcessCallback<P, CassandraDBConnectorConnectionIdentifierAdapter> processCallback,
            Filter filter, MuleMessage message) throws Exception {
        // Uses the same chain as the other overload, but evaluates a filter against a message
        // instead of running a processor on an event.
        return processInterceptor.execute(processCallback, null, filter, message);
    }
}
