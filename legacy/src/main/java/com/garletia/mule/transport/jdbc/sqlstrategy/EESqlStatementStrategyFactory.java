/*
 * Picks a statement strategy by parsing the SQL and checking its command type and the payload. The
 * constructor builds one callable and one prepared executor factory and wires five strategies over
 * them once, and create returns those shared instances. Queries get the select strategy. Updates
 * and procedure calls switch to batch variants when the payload is a List and the command has
 * input parameters. The retry policy and timeout setters push their values down to both executor
 * factories so every strategy sees them.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommandType;
import com.garletia.mule.transport.jdbc.sql.command.executor.CallableSqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.PreparedSqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.command.parser.SqlCommandParser;

import java.util.List;

import org.apache.log4j.Logger;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class EESqlStatementStrategyFactory extends AbstractSqlStatementStrategyFactory
{
    
    /**
     * Message prefix; the rejected SQL is appended to it.
     */
    static final String NO_SQL_STRATEGY_FOUND_ERROR = "No SQL Strategy found for SQL statement: ";
    protected final static Logger logger = Logger.getLogger(EESqlStatementStrategyFactory.class);
    
    /**
     * Created once and returned by every matching create call, so these instances are shared
     * across calls.
     */
    private final SqlStatementStrategy batchSqlStatementStrategy; 
    private final SqlStatementStrategy callableSqlStatementStrategy;
    private final SqlStatementStrategy batchCallableSqlStatementStrategy;
    private final SqlStatementStrategy simpleUpdateSQLStrategy;
    private final SqlStatementStrategy selectSQLStrategy;
    
    /**
     * The callable factory backs the execute and batch-callable strategies, and the prepared
     * factory backs the select, update and batch-update strategies; the setters below update both.
     */
    private final SqlCommandExecutorFactory callableSqlCommandExecutorFactory;
    private final SqlCommandExecutorFactory preparedSqlCommandExecutorFactory;

    private final SqlCommandParser sqlCommandParser;

    /**
     * handleOutputResultSets is passed only to the callable executor factory.
     */
    public EESqlStatementStrategyFactory(SqlCommandParser sqlCommandParser, boolean handleOutputResultSets) 
    {
        this.sqlCommandParser = sqlCommandParser;
        
        //init sql strategies
        this.callableSqlCommandExecutorFactory = new CallableSqlCommandExecutorFactory(
                handleOutputResultSets);
        this.preparedSqlCommandExecutorFactory = new PreparedSqlCommandExecutorFactory();
        
        this.callableSqlStatementStrategy = new ExecuteSqlStatementStrategy(
                callableSqlCommandExecutorFactory);
        // The same prepared factory is passed for both arguments.
        this.selectSQLStrategy = new SelectSqlStatementStrategy(
                preparedSqlCommandExecutorFactory, preparedSqlCommandExecutorFactory);
        this.simpleUpdateSQLStrategy = new UpdateSqlStatementStrategy(
                preparedSqlCommandExecutorFactory);
        this.batchSqlStatementStrategy = new BatchUpdateSqlStatementStrategy(
                preparedSqlCommandExecutorFactory);
        this.batchCallableSqlStatementStrategy = new BatchUpdateSqlStatementStrategy(callableSqlCommandExecutorFactory);
    }

    @Override
    public SqlStatementStrategy create(String sql, Object payload) throws Exception {
        // The command is parsed on every call and used here only to choose a strategy.
        SqlCommand sqlCommand = sqlCommandParser.parse(sql);
        
        SqlCommandType type = sqlCommand.getType();
        // A null type, or a type outside the three cases, falls through to the exception.
        if(type != null)
        {
            switch(type)
            {
                case QUERY: 
                    logger.debug("Using selectSQLStrategy");
                    return selectSQLStrategy;
                case UPDATE: 
                    // Example: a List payload with input parameters gets the batch strategy, while
                    // a List without input parameters or a non-List payload gets the simple
                    // update.
                    if(payload instanceof List && sqlCommand.hasInputParams())
                    {
                        logger.debug("Using batchSqlStatementStrategy");
                        return batchSqlStatementStrategy;
                    }
                    logger.debug("Using simpleUpdateSQLStrategy");
                    return simpleUpdateSQLStrategy;
                case STORE_PROCEDURE_CALL: 
                    // Same batch rule as for updates, but using the callable executor factory.
                    if(payload instanceof List && sqlCommand.hasInputParams())
                    {
                        logger.debug("Using batchCallableSqlStatementStrategy");
                        return batchCallableSqlStatementStrategy;
                    }
                    logger.debug("Using callableSqlStatementStrategy");
                    return callableSqlStatementStrategy;
            }
        }
        throw new IllegalArgumentException(NO_SQL_STRATEGY_FOUND_ERROR + sql);
    }
    
    /**
     * Updates the stored value and both executor factories; the strategies built in the
     * constructor hold these same factories, so they pick up the new policy.
     */
    public void setSqlCommandRetryPolicyFactory(
            RetryPolicyFactory sqlCommandRetryPolicyFactory) {
        super.setSqlCommandRetryPolicyFactory(sqlCommandRetryPolicyFactory);
        callableSqlCommandExecutorFactory.setSqlCommandRetryPolicyFactory(
                sqlCommandRetryPolicyFactory);
        preparedSqlCommandExecutorFactory.setSqlCommandRetryPolicyFactory(
                sqlCommandRetryPolicyFactory);
        
    }
    
    /**
     * Same propagation for the timeout, into the base property and both executor factories.
     */
    public void setExecutionTimeout(int executionTimeout) {
        super.setExecutionTimeout(executionTimeout);
        callableSqlCommandExecutorFactory.setExecutionTimeout(executionTimeout);
        preparedSqlCommandExecutorFactory.setExecutionTimeout(executionTimeout);
    }

}
