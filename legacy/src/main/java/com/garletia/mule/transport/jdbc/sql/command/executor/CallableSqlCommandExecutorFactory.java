/*
 * Creates CallableSqlCommandExecutor instances, passing on the handleOutputResultSets flag given
 * at construction. The no-argument constructor sets it to false.
 */
package com.garletia.mule.transport.jdbc.sql.command.executor;

/**
 * Factory that creates callable sql command executors.
 * 
 * @see CallableSqlCommandExecutor
 */
public class CallableSqlCommandExecutorFactory extends AbstractSqlCommandExecutorFactory {

    private boolean handleOutputResultSets;

    public CallableSqlCommandExecutorFactory() {
        this(false);
    }

    public CallableSqlCommandExecutorFactory(boolean handleOutputResultSets) {
        this.handleOutputResultSets = handleOutputResultSets;
    }

    @Override
    protected SqlCommandExecutor doCreateFactory() {
        return new CallableSqlCommandExecutor(handleOutputResultSets);
    }
}
