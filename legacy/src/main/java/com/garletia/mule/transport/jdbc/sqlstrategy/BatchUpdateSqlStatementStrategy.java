/*
 * Runs one SQL command over every element of a List payload as a single batch. executeStatement
 * parses the endpoint's statement through the connector. It then builds one input-parameter
 * evaluator per row, each seeing the row as the payload of a new message derived from the current
 * one. Finally it passes the command and the evaluator list to a newly created executor and
 * returns the incoming message.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutor;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.DefaultInputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class BatchUpdateSqlStatementStrategy implements SqlStatementStrategy
{
    protected static Logger logger = Logger.getLogger(BatchUpdateSqlStatementStrategy.class);
    
    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;
    
    public BatchUpdateSqlStatementStrategy(SqlCommandExecutorFactory sqlCommandExecutorFactory)
    {
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
    }
    
    @Override
    public MuleMessage executeStatement(JdbcConnector connector,
            ImmutableEndpoint endpoint, MuleEvent event, long timeout, Connection connection)
            throws Exception
    {
        // The connector must be an EEJdbcConnector; any other type throws ClassCastException here.
        EEJdbcConnector eeConnector = (EEJdbcConnector) connector;
        SqlCommand sqlCommand = eeConnector.parseStatement(eeConnector.getStatement(endpoint));

        List<InputSqlParamEvaluator> paramEvaluators = new LinkedList<InputSqlParamEvaluator>();
        // The payload must be a List, and each element is one batch row; an empty list gives an
        // empty evaluator list.
        List rows = (List) event.getMessage().getPayload();
        
        // Without input parameters each row gets a null evaluator, but one entry is still added
        // per row, so the list size always equals the row count.
        boolean hasInputParams = sqlCommand.getInputParams().size() > 0;
       
        for(Object row : rows)
        {
            InputSqlParamEvaluator paramEvaluator = null;
            if(hasInputParams)
            {
                // The row becomes the payload, and the current message is passed in as the source
                // for the new one.
                DefaultMuleMessage newMuleMessage = new DefaultMuleMessage(row, event.getMessage(), event.getMuleContext());
                paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), newMuleMessage);
            }
            paramEvaluators.add(paramEvaluator);
        }

        long startTime = System.currentTimeMillis();
        // A new executor is created for each call, so no executor is shared between batches.
        SqlCommandExecutor sqlCommandExecutor = sqlCommandExecutorFactory.create();
        sqlCommandExecutor.executeBatch(
                connection, sqlCommand, paramEvaluators);
        long endTime = System.currentTimeMillis();
        // Elapsed wall-clock seconds: 1500 ms is logged as 1.5.
        float duration = (endTime - startTime) / 1000f;
        logger.debug("Batch duration: " + duration);
        
        // Batch results are not put into the message; the incoming message is returned.
        return event.getMessage();
    }

}
