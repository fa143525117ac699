/*
 * Runs one configured SQL statement on the supplied connection and wraps the returned result map
 * in a new Mule message. The connector must be an EEJdbcConnector, which looks up the statement
 * text for the endpoint, parses it into a SqlCommand and supplies the result-set handler. The
 * injected executor factory creates a fresh executor for each call.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutor;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.DefaultInputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class ExecuteSqlStatementStrategy implements SqlStatementStrategy {

    protected static Logger logger = Logger.getLogger(ExecuteSqlStatementStrategy.class);

    /**
     * Shared across calls. executeStatement asks it for a new executor every time rather than
     * keeping one.
     */
    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;

    public ExecuteSqlStatementStrategy(SqlCommandExecutorFactory sqlCommandExecutorFactory) {
        super();
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public MuleMessage executeStatement(JdbcConnector connector, ImmutableEndpoint endpoint, MuleEvent event, long timeout, Connection con) throws Exception {

        // Any other JdbcConnector makes this cast throw a ClassCastException, because statement
        // lookup, parsing and result handling are all called on EEJdbcConnector.
        EEJdbcConnector eeConnector = (EEJdbcConnector) connector;

        String unparsedStatement = eeConnector.getStatement(endpoint);
        SqlCommand sqlCommand = eeConnector.parseStatement(unparsedStatement);
        // The event may be null. Parameters are then evaluated against no message, and the reply
        // is built without one.
        MuleMessage message = event != null ? event.getMessage() : null;

        InputSqlParamEvaluator paramEvaluator = null;
        // An evaluator is built only when the parsed command declares input parameters; otherwise
        // the executor receives null.
        if (sqlCommand.getInputParams().size() > 0) {
            paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), message);
        }
        SqlCommandExecutor sqlCommandExecutor = this.sqlCommandExecutorFactory.create();
        // The executor returns a Map, which becomes the payload of the reply.
        Map result = sqlCommandExecutor.execute(con, sqlCommand, paramEvaluator, eeConnector.getResultSetHandler());

        if (logger.isDebugEnabled()) {
            logger.debug("Obtained result: " + result);
        }

        MuleMessage responseMessage;
        // With an event, the reply is built from the result and the incoming message; without one,
        // only the result and the Mule context are used.
        if (event != null) {
            responseMessage = new DefaultMuleMessage(result, event.getMessage(), endpoint.getMuleContext());
        } else {
            responseMessage = new DefaultMuleMessage(result, endpoint.getMuleContext());
        }
        // The local message variable is reused here, so the returned value is this copy of
        // responseMessage and not the incoming message.
        message = new DefaultMuleMessage(responseMessage);

        return message;
    }
}
