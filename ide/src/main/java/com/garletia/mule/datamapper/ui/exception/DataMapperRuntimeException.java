/*
 * Unchecked exception that carries a message and the cause it wraps.
 */
package com.garletia.mule.datamapper.ui.exception;

public class DataMapperRuntimeException extends RuntimeException {


    public DataMapperRuntimeException(String message, Throwable e) {
        super(message, e);
    }
}
