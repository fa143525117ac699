/*
 * Runs the read statement against the database and acknowledges the records with the ack
 * statement, using SqlCommand objects parsed by the EEJdbcConnector. parseStatements turns the
 * statement text into commands. The execute methods build parameter evaluators from the endpoint
 * properties, and also from each message for acks. They hand these evaluators to a fresh executor
 * from the connector's read or ack executor factory. The connector must be an initialised
 * EEJdbcConnector, since every method casts to it and uses its factories.
 */
package com.garletia.mule.transport.jdbc;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommandType;
import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutor;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.DefaultInputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.transport.Connector;
import org.mule.transport.jdbc.JdbcMessageReceiver;

public class EEJdbcMessageReceiver extends JdbcMessageReceiver {

    protected SqlCommand readSqlCommand;
    protected SqlCommand ackSqlCommand;

    public EEJdbcMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint, String readStatement, String ackStatement) throws CreateException {
        super(connector, flowConstruct, endpoint, readStatement, ackStatement);
    }


    @Override
    protected void parseStatements(String readStatement, String ackStatement) {
        readSqlCommand = ((EEJdbcConnector)connector).parseStatement(readStatement);
        // A null ack statement leaves ackSqlCommand null, which hasAckStatement then reports as
        // having no acknowledgement.
        ackSqlCommand = ackStatement == null ? null : ((EEJdbcConnector)connector).parseStatement(ackStatement);

    }

    @Override
    protected boolean hasAckStatement() {
        if (ackSqlCommand!=null){
            return true;
        }
        return false;
    }


    @Override
    protected List executeReadStatement(Connection con) throws Exception {
        EEJdbcConnector eeConnector = ((EEJdbcConnector)connector);
        // No message exists yet when reading, so parameters resolve only against the endpoint
        // properties.
        InputSqlParamEvaluator paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), null);
        SqlCommandExecutor sqlCommandExecutor = eeConnector.getSqlCommandExecutorFactory().create();
        List resultList;
        // A stored procedure call yields one result map rather than rows, so that map is wrapped
        // in a one-element list to match the list the query branch returns.
        if (readSqlCommand.getType() == SqlCommandType.STORE_PROCEDURE_CALL){
            Map<String, Object> commandResult = sqlCommandExecutor.execute(con, readSqlCommand, paramEvaluator, eeConnector.getResultSetHandler());
            resultList = new ArrayList(1);
            resultList.add(commandResult);
        }else{
            resultList = sqlCommandExecutor.executeQuery(con, readSqlCommand, paramEvaluator, eeConnector.getResultSetHandler());
        }

        return resultList;
    }

    @Override
    protected int[] executeBatchAckStatement(Connection con, List<MuleMessage> messages) throws Exception {
        // Builds one evaluator per message, in message order, so each batch entry is bound to its
        // own message's values.
        List<InputSqlParamEvaluator> paramEvaluators = new LinkedList<InputSqlParamEvaluator>();
        InputSqlParamEvaluator paramEvaluator;
        for (MuleMessage message : messages){
            paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), message);
            paramEvaluators.add(paramEvaluator);
        }
        SqlCommandExecutor sqlCommandExecutor = ((EEJdbcConnector)connector).getAckSqlCommandExecutorFactory().create();
        return sqlCommandExecutor.executeBatch(con, ackSqlCommand, paramEvaluators);

    }

    @Override
    protected int executeAckStatement(Connection con, MuleMessage muleMessage) throws Exception {
        // Unlike the read, these parameters can draw on the acknowledged message as well as the
        // endpoint properties.
        InputSqlParamEvaluator paramEvaluator = new DefaultInputSqlParamEvaluator(endpoint.getMuleContext().getExpressionManager(), endpoint.getProperties(), new DefaultMuleMessage(muleMessage));
        SqlCommandExecutor sqlCommandExecutor = ((EEJdbcConnector)connector).getAckSqlCommandExecutorFactory().create();
        return sqlCommandExecutor.executeUpdate(con, ackSqlCommand, paramEvaluator);
    }
}
