/*
 * Manages connections of type C by key K: it acquires, releases or destroys a connection for a
 * key, supplies a default key or one evaluated from a Mule event, and exposes a retry policy.
 */
package com.garletia.mule.cassandradb.connection;

import org.mule.api.MuleEvent;
import org.mule.api.retry.RetryPolicyTemplate;

public interface ConnectionManager<K, C extends Connection> {
    C acquireConnection(K key) throws Exception;

    void releaseConnection(K key, C connection) throws Exception;

    void destroyConnection(K key, C connection) throws Exception;

    K getDefaultConnectionKey();
    
    K getEvaluatedConnectionKey(MuleEvent event) throws Exception;
    
    RetryPolicyTemplate getRetryPolicyTemplate();
}
