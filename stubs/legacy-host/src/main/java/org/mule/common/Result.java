// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common;

public interface Result<T> {
    enum Status { SUCCESS, FAILURE }

    T get();

    Status getStatus();

    String getMessage();

    FailureType getFailureType();
}
