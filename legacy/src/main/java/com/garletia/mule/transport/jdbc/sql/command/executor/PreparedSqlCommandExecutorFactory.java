package com.garletia.mule.transport.jdbc.sql.command.executor;

/**
 * Factory that creates prepared sql command executors.
 * 
 * @see PreparedSqlCommandExecutor
 */
public class PreparedSqlCommandExecutorFactory extends AbstractSqlCommandExecutorFactory {

    @Override
    protected SqlCommandExecutor doCreateFactory() {
        // Every call returns a new executor, because executors hold per-call statement state.
        return new PreparedSqlCommandExecutor();
    }
}
