package com.garletia.datamapper.exception;

/**
 * Unchecked exception for data mapping failures, so callers are not forced to declare or catch it;
 * all four constructors pass straight to RuntimeException.
 */
public class DataMapperRuntimeException extends RuntimeException {

    /**
     * Constructs a new <code>DataMapperRuntimeException</code> without detail message.
     */
    public DataMapperRuntimeException() {
        super();
    }

    /**
     * Constructs a new <code>DataMapperRuntimeException</code> with specified detail message.
     *
     * @param msg the error message.
     */
    public DataMapperRuntimeException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>DataMapperRuntimeException</code> with specified detail message and
     * nested exception.
     *
     * @param msg   the detail message.
     * @param cause the nested exception.
     */
    public DataMapperRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }


    /**
     * Constructs a new <code>DataMapperRuntimeException</code> with the specified nested exception.
     *
     * @param cause the nested exception.
     */
    public DataMapperRuntimeException(Throwable cause) {
        super(cause);
    }        
}
