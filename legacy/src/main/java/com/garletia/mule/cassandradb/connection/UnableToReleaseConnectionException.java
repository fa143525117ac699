/*
 * Checked exception for a failed connection release; it always wraps a cause.
 */
package com.garletia.mule.cassandradb.connection;

public class UnableToReleaseConnectionException extends Exception {

    public UnableToReleaseConnectionException(Throwable throwable) {
        super(throwable);
    }
}
