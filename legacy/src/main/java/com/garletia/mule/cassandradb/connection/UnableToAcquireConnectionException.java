/*
 * Checked exception for failing to acquire a connection; it can be built with no detail, with a
 * message or with a cause.
 */
package com.garletia.mule.cassandradb.connection;

public class UnableToAcquireConnectionException extends Exception {

    public UnableToAcquireConnectionException() {
        super();
    }

    public UnableToAcquireConnectionException(String message) {
        super(message);
    }

    public UnableToAcquireConnectionException(Throwable throwable) {
        super(throwable);
    }
}
