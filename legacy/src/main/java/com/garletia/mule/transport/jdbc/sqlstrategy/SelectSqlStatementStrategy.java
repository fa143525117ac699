/*
 * Reads rows with the endpoint's read statement and wraps them in a new Mule message. When an
 * acknowledgement statement is configured and the read returns a list, it first runs that
 * statement as an update on the same connection. The EEJdbcConnector supplies and parses both
 * statements and provides the result-set handler. Two injected executor factories create new
 * executors per call: one for the read and one for the acknowledgement.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutor;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.DefaultInputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class SelectSqlStatementStrategy implements SqlStatementStrategy {

    protected transient Logger logger = Logger.getLogger(this.getClass());
    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;
    /**
     * Used only for the acknowledgement update, and only when an ack statement exists and the read
     * returned a non-null list.
     */
    private final SqlCommandExecutorFactory ackSqlCommandExecutorFactory;

    public SelectSqlStatementStrategy(SqlCommandExecutorFactory sqlCommandExecutorFactory, SqlCommandExecutorFactory ackSqlCommandExecutorFactory) {
        super();
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
        this.ackSqlCommandExecutorFactory = ackSqlCommandExecutorFactory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public MuleMessage executeStatement(JdbcConnector connector, ImmutableEndpoint endpoint, MuleEvent event, long timeout, final Connection con) throws Exception {
        EEJdbcConnector eeConnector = (EEJdbcConnector) connector;

        // Element 0 is the read statement. Element 1 is the acknowledgement statement, which is
        // null when none is configured.
        String[] stmts = eeConnector.getReadAndAckStatements(endpoint);
        SqlCommand readSqlCommand = eeConnector.parseStatement(stmts[0]);
        SqlCommand ackSqlCommand = stmts[1] == null ? null : eeConnector.parseStatement(stmts[1]);

        MuleMessage muleMessage = event != null ? event.getMessage() : null;

        InputSqlParamEvaluator paramEvaluator = null;
        // Input parameters for the read come from the incoming message, or from no message when
        // the event is null.
        if (readSqlCommand.getInputParams().size() > 0) {
            paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), muleMessage);
        }

        SqlCommandExecutor sqlCommandExecutor = this.sqlCommandExecutorFactory.create();
        List result = sqlCommandExecutor.executeQuery(con, readSqlCommand, paramEvaluator, eeConnector.getResultSetHandler());

        if (result != null && ackSqlCommand != null) {
            // Ack parameters are evaluated against a message whose payload is the whole result
            // list, not the incoming message, so ack expressions work on the rows just read.
            MuleMessage ackMuleMessage = new DefaultMuleMessage(result, (Map) null, endpoint.getMuleContext());

            // Reset so that the read's evaluator is not passed along for an ack command that
            // declares no input parameters.
            paramEvaluator = null;
            if (ackSqlCommand.getInputParams().size() > 0) {
                paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), ackMuleMessage);
            }
            sqlCommandExecutor = this.ackSqlCommandExecutorFactory.create();
            // Runs on the same Connection object as the read.
            int nbRows = sqlCommandExecutor.executeUpdate(con, ackSqlCommand, paramEvaluator);
            // A count other than 1, for example 0 or 3, only logs a warning; no exception is
            // raised and the rows are still returned.
            if (nbRows != 1) {
                logger.warn("Row count for ack should be 1 and not " + nbRows);
            }
        }

        MuleMessage responseMessage;
        // If the read returned null, the reply payload is null too.
        if (event != null) {
            responseMessage = new DefaultMuleMessage(result, event.getMessage(), endpoint.getMuleContext());
        } else {
            responseMessage = new DefaultMuleMessage(result, endpoint.getMuleContext());
        }
        MuleMessage message = new DefaultMuleMessage(responseMessage);
        return message;

    }

}
