package com.garletia.mule.cassandradb.connectivity;

import com.garletia.mule.cassandradb.adapters.CassandraDBConnectorConnectionIdentifierAdapter;
import com.garletia.mule.cassandradb.connection.ConnectionManager;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.cassandra.thrift.ConsistencyLevel;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.retry.RetryPolicyTemplate;
import org.mule.devkit.processor.ExpressionEvaluatorSupport;

/**
 * The connector's configuration (host, port, keyspace, consistency level, the default username and
 * password, which may be expressions) and its pool of open connections, kept per connection key.
 * Operations run through its process template: retry, then a connection from the pool, then the
 * operation.
 */
public class CassandraDBConnectorConnectionManager extends ExpressionEvaluatorSupport
    implements ConnectionManager<CassandraDBConnectorConnectionKey, CassandraDBConnectorConnectionIdentifierAdapter>,
               ProcessAdapter<CassandraDBConnectorConnectionIdentifierAdapter>, MuleContextAware, Disposable {

    private String host = "localhost";
    private int port = 9160;
    private String keyspace;
    private ConsistencyLevel consistencyLevel = ConsistencyLevel.ONE;
    private String username;
    private String password;
    private RetryPolicyTemplate retryPolicyTemplate;
    private MuleContext muleContext;

    /**
     * Idle connections per key. The map and the deques are both concurrent, so acquire and release
     * can run on several threads without a lock. A deque has no size limit: every released
     * connection stays until it is acquired again or disposed.
     */
    private final Map<CassandraDBConnectorConnectionKey, Deque<CassandraDBConnectorConnectionIdentifierAdapter>> idle =
        new ConcurrentHashMap<CassandraDBConnectorConnectionKey, Deque<CassandraDBConnectorConnectionIdentifierAdapter>>();

    /**
     * An idle connection of the key that is still open, else a new one.
     */
    public CassandraDBConnectorConnectionIdentifierAdapter acquireConnection(CassandraDBConnectorConnectionKey key) throws Exception {
        Deque<CassandraDBConnectorConnectionIdentifierAdapter> connections = idle.get(key);
        CassandraDBConnectorConnectionIdentifierAdapter connection;
        // Polls from the front, the same end release adds to, so the most recently returned
        // connection is tried first. A connection found closed is disconnected and dropped, and
        // the loop tries the next one.
        while (connections != null && (connection = connections.pollFirst()) != null) {
            if (connection.isConnected()) {
                return connection;
            }
            connection.disconnect();
        }
        // New connections take the host, port, keyspace and consistency level current at this
        // moment. Setter changes affect only connections opened afterwards; pooled ones keep their
        // old settings.
        connection = new CassandraDBConnectorConnectionIdentifierAdapter();
        connection.setHost(host);
        connection.setPort(port);
        connection.setKeyspace(keyspace);
        connection.setConsistencyLevel(consistencyLevel);
        // The credentials come from the key, not the manager's fields, so a processor's own
        // username and password reach the server.
        connection.connect(key.getUsername(), key.getPassword());
        return connection;
    }

    public void releaseConnection(CassandraDBConnectorConnectionKey key, CassandraDBConnectorConnectionIdentifierAdapter connection) throws Exception {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two first releases for the same key
        // cannot each create a deque and lose a connection.
        idle.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<CassandraDBConnectorConnectionIdentifierAdapter>()).addFirst(connection);
    }

    /**
     * The connection is closed and not pooled again. The key is not needed here.
     */
    public void destroyConnection(CassandraDBConnectorConnectionKey key, CassandraDBConnectorConnectionIdentifierAdapter connection) throws Exception {
        connection.disconnect();
    }

    /**
     * Uses the configured username and password as they are, without evaluating expressions; the
     * interceptor falls back to this when there is no event.
     */
    public CassandraDBConnectorConnectionKey getDefaultConnectionKey() {
        return new CassandraDBConnectorConnectionKey(username, password);
    }

    /**
     * Each field is evaluated against the event, so an expression can choose credentials per
     * message.
     */
    public CassandraDBConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event) throws Exception {
        return new CassandraDBConnectorConnectionKey((String) evaluateAndTransform(muleContext, event, String.class, null, username),
                                                     (String) evaluateAndTransform(muleContext, event, String.class, null, password));
    }

    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return retryPolicyTemplate;
    }

    public <P> ProcessTemplate<P, CassandraDBConnectorConnectionIdentifierAdapter> getProcessTemplate() {
        return new ManagedConnectionProcessTemplate<P>(this, muleContext);
    }

    /**
     * Closes the idle connections.
     */
    public void dispose() {
        // Only idle connections are closed. Connections acquired at this moment are not tracked
        // here and stay open. The emptied deques remain in the map.
        for (Deque<CassandraDBConnectorConnectionIdentifierAdapter> connections : idle.values()) {
            CassandraDBConnectorConnectionIdentifierAdapter connection;
            while ((connection = connections.pollFirst()) != null) {
                connection.disconnect();
            }
        }
    }

    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public void setConsistencyLevel(ConsistencyLevel consistencyLevel) {
        this.consistencyLevel = consistencyLevel;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRetryPolicyTemplate(RetryPolicyTemplate retryPolicyTemplate) {
        this.retryPolicyTemplate = retryPolicyTemplate;
    }
}
