/*
 * Extends the JDBC connector so that SQL statements are parsed into SqlCommand objects and run
 * through executor factories. Collaborators can be injected through the setters before
 * initialisation. doInitialise fills in any that were left unset, working in dependency order from
 * the retry policy factory through the parser to the strategy and executor factories. Receivers
 * call parseStatement and the executor factory getters at run time, so doInitialise must run
 * first.
 */
package com.garletia.mule.transport.jdbc;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.CallableSqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.NullRetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.command.parser.OracleSqlCommandParserFactory;
import com.garletia.mule.transport.jdbc.sql.command.parser.SqlCommandParser;
import com.garletia.mule.transport.jdbc.sql.command.parser.SqlCommandParserFactory;
import com.garletia.mule.transport.jdbc.sqlstrategy.EESqlStatementStrategyFactory;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory;

public class EEJdbcConnector extends JdbcConnector {

    /**
     * Turns statement text into SqlCommand objects; both parseStatement and the strategy factory
     * built during initialisation use it.
     */
    private SqlCommandParser sqlCommandParser;
    private SqlCommandExecutorFactory sqlCommandExecutorFactory;
    /**
     * Kept apart from the read executor factory so acknowledgement statements can be executed with
     * a different configuration; by default both are built the same way.
     */
    private SqlCommandExecutorFactory ackSqlCommandExecutorFactory;
    private RetryPolicyFactory sqlCommandRetryPolicyFactory;
    private SqlCommandParserFactory sqlCommandParserFactory;
    /**
     * Passed by value to the strategy factory when it is created, so changing it after
     * doInitialise does not reach that factory.
     */
    private boolean handleOutputResultSets;

    public EEJdbcConnector(MuleContext context) {
        super(context);
        // a null strategy factory here so we can construct the real one in doInitialise() since it
        // needs some properties filled in
        this.setSqlStatementStrategyFactory(null);
    }


    @Override
    protected void doInitialise() throws InitialisationException {
        super.doInitialise();

        // Each step below fills a collaborator only when none was injected, so injected values
        // always take precedence.
        if (sqlCommandRetryPolicyFactory == null){
            sqlCommandRetryPolicyFactory = new NullRetryPolicyFactory();//by default no retry policy is configured
        }

        // The parser factory must be settled before the parser, since the default parser comes
        // from it; if a parser was injected, this factory is never used.
        if (sqlCommandParserFactory==null){
            sqlCommandParserFactory = new OracleSqlCommandParserFactory();
        }

        if (sqlCommandParser==null){
            sqlCommandParser = sqlCommandParserFactory.create();
        }

        // Runs after the parser and retry policy factory are set, because the strategy factory
        // captures both when it is created.
        if (this.getSqlStatementStrategyFactory() == null){
            this.setSqlStatementStrategyFactory(createSqlStatementStrategyFactory());
        }

        if (this.sqlCommandExecutorFactory==null){
            this.setSqlCommandExecutorFactory(createSqlCommandExecutorFactory());
        }

        if (this.ackSqlCommandExecutorFactory==null){
            this.setAckSqlCommandExecutorFactory(createAckSqlCommandExecutorFactory());
        }
    }


    /**
     * Override to enable EE-specific features
     */
    protected SqlStatementStrategyFactory createSqlStatementStrategyFactory() {
        EESqlStatementStrategyFactory factory = new EESqlStatementStrategyFactory(sqlCommandParser, handleOutputResultSets);
        factory.setSqlCommandRetryPolicyFactory(sqlCommandRetryPolicyFactory);
        // A zero or negative timeout is skipped, so no execution timeout is set on the factory.
        if (this.getQueryTimeout() > 0){
            factory.setExecutionTimeout(this.getQueryTimeout());
        }
        return factory;
    }

    /**
     * Override to base on the default implementation and customize
     */
    protected SqlCommandExecutorFactory createAckSqlCommandExecutorFactory() {
        // Shares the default builder with the read factory but gets its own instance.
        return createDefaultSqlCommandExecutorFactory();
    }

    /**
     * Override to base on the default implementation and customize
     */
    protected SqlCommandExecutorFactory createSqlCommandExecutorFactory() {
        return createDefaultSqlCommandExecutorFactory();
    }

    private SqlCommandExecutorFactory createDefaultSqlCommandExecutorFactory() {
        // Each call builds a fresh factory, so the read and ack factories are separate objects
        // that share one retry policy factory.
        SqlCommandExecutorFactory factory = new CallableSqlCommandExecutorFactory();
        factory.setSqlCommandRetryPolicyFactory(sqlCommandRetryPolicyFactory);
        if (this.getQueryTimeout() > 0){
            factory.setExecutionTimeout(this.getQueryTimeout());
        }
        return factory;
    }

    /**
     * Parses the sql statements
     */
    public SqlCommand parseStatement(String statement){
        // Relies on the parser set up in doInitialise; before initialisation there is none unless
        // one was injected.
        return sqlCommandParser.parse(statement);
    }

    public void setSqlCommandExecutorFactory(SqlCommandExecutorFactory sqlCommandExecutorFactory) {
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
    }

    public SqlCommandExecutorFactory getSqlCommandExecutorFactory() {
        return sqlCommandExecutorFactory;
    }

    public void setAckSqlCommandExecutorFactory(SqlCommandExecutorFactory ackSqlCommandExecutorFactory) {
        this.ackSqlCommandExecutorFactory = ackSqlCommandExecutorFactory;
    }

    public SqlCommandExecutorFactory getAckSqlCommandExecutorFactory() {
        return ackSqlCommandExecutorFactory;
    }

    public SqlCommandParserFactory getSqlCommandParserFactory() {
        return sqlCommandParserFactory;
    }

    public void setSqlCommandParserFactory(SqlCommandParserFactory sqlCommandParserFactory) {
        this.sqlCommandParserFactory = sqlCommandParserFactory;
    }

    public RetryPolicyFactory getSqlCommandRetryPolicyFactory() {
        return sqlCommandRetryPolicyFactory;
    }

    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory sqlCommandRetryPolicyFactory) {
        this.sqlCommandRetryPolicyFactory = sqlCommandRetryPolicyFactory;
    }


    public boolean isHandleOutputResultSets() {
        return handleOutputResultSets;
    }

    public void setHandleOutputResultSets(boolean handleOutputResultSets) {
        this.handleOutputResultSets = handleOutputResultSets;
    }
}
