/*
 * Runs the endpoint's statement as an update on the supplied connection. The affected row count is
 * recorded on the incoming message, and no new message is built. The EEJdbcConnector resolves and
 * parses the statement, and the injected executor factory creates a new executor for each call.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutor;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.DefaultInputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class UpdateSqlStatementStrategy implements SqlStatementStrategy {

    protected transient Logger logger = Logger.getLogger(this.getClass());
    /**
     * Name of the invocation property that holds the affected row count after an update.
     */
    public static final String MULE_JDBC_UPDATE_COUNT = "MULE_JDBC_UPDATE_COUNT";
    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;

    public UpdateSqlStatementStrategy(SqlCommandExecutorFactory sqlCommandExecutorFactory) {
        super();
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
    }

    @Override
    public MuleMessage executeStatement(JdbcConnector connector, ImmutableEndpoint endpoint, MuleEvent event, long timeout, final Connection con) throws Exception {
        // Any connector other than EEJdbcConnector makes this cast throw before the statement is
        // looked up.
        EEJdbcConnector eeConnector = (EEJdbcConnector) connector;

        SqlCommand sqlCommand = eeConnector.parseStatement(eeConnector.getStatement(endpoint));

        MuleMessage message = event != null ? event.getMessage() : null;

        InputSqlParamEvaluator paramEvaluator = null;
        // An evaluator is built only when the command has input parameters. Its values come from
        // the incoming message, or from none when the event is null.
        if (sqlCommand.getInputParams().size() > 0) {
            paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), message);
        }

        SqlCommandExecutor sqlCommandExecutor = this.sqlCommandExecutorFactory.create();
        int nbRows = sqlCommandExecutor.executeUpdate(con, sqlCommand, paramEvaluator);
        // With no event there is no message to carry the count, so it is only logged and the
        // method returns null.
        if (message != null) {
            message.setInvocationProperty(MULE_JDBC_UPDATE_COUNT, nbRows);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Executing SQL statement: " + nbRows + " row(s) updated");
        }
        logger.debug("MuleEvent dispatched successfully");

        // Returns the incoming message itself, not a copy, now carrying the update count, so
        // callers see the property on the original message.
        return message;
    }

}
