/*
 * Interface for a connection that can report an identifying string.
 */
package com.garletia.mule.cassandradb.connection;

public interface Connection {
    String getConnectionIdentifier();
}
