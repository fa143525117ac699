package com.garletia.mule.transport.jdbc.sql.command;

/**
 * Defines all the possible sql command types to be executed.
 * 
 */
public enum SqlCommandType {
    /**
     * Lets executors choose the statement kind; only STORE_PROCEDURE_CALL leads to a callable
     * statement.
     */
    QUERY, UPDATE, STORE_PROCEDURE_CALL, UNDEFINED
}
