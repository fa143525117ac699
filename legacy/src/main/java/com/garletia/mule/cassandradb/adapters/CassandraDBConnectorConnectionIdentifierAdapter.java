package com.garletia.mule.cassandradb.adapters;

import com.garletia.mule.cassandradb.CassandraDBConnector;
import com.garletia.mule.cassandradb.connection.Connection;

/**
 * The connector as a connection the connection manager pools, told apart by its connection
 * identifier.
 */
public class CassandraDBConnectorConnectionIdentifierAdapter extends CassandraDBConnector implements Connection {

    /**
     * Two connectors with the same host, port and keyspace give the same identifier.
     */
    public String getConnectionIdentifier() {
        return super.connectionId();
    }
}
