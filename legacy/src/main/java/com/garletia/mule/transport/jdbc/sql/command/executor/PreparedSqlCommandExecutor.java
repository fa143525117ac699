/*
 * Runs commands through a PreparedStatement built from the command's SQL text. Each input
 * parameter is bound by index from the evaluator's value, and the statement is then run by the
 * query, update, execute or batch call the base class picks. Every cast to PreparedStatement needs
 * doCreateStatement to yield one, and CallableStatement satisfies this.
 */
package com.garletia.mule.transport.jdbc.sql.command.executor;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a sql command executor that works with prepared statements.
 * 
 * @see PreparedStatement
 */
public class PreparedSqlCommandExecutor extends AbstractSqlCommandExecutor {

    @Override
    protected void doProcessInputParameters(InputSqlParamEvaluator paramEvaluator) throws SQLException {
        // These values are collected only for the debug log below.
        List<Object> evaluatedParamValues = new LinkedList<Object>();
        for (InputSqlParam param : sqlCommand.getInputParams()) {
            Object evaluatedParamValue = paramEvaluator.evaluate(param);
            evaluatedParamValues.add(evaluatedParamValue);
            // A declared type of Types.NULL means no type was given. A null value is bound as a
            // VARCHAR null, and a value such as 5 is bound by setObject with a type the driver
            // infers.
            if (param.getType().getId() == Types.NULL) {
                if (evaluatedParamValue == null) {
                    // Parameter does not have a type determined in the method and it's null value, so we set a string.
                    ((PreparedStatement) statement).setNull(param.getIndex(), Types.VARCHAR);
                } else {
                    ((PreparedStatement) statement).setObject(param.getIndex(), evaluatedParamValue);
                }
            } else {
                // With a declared type, null becomes setNull of that type and other values go to
                // setObject converted to that type.
                if (evaluatedParamValue == null) {
                    ((PreparedStatement) statement).setNull(param.getIndex(), param.getType().getId());
                } else {
                    ((PreparedStatement) statement).setObject(param.getIndex(), evaluatedParamValue, param.getType().getId());
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("SQL: ").append(sqlCommand.getSqlText()).append(" input params: ")
                    .append(evaluatedParamValues).toString());
        }
    }

    @Override
    protected int doExecuteUpdate() throws SQLException {
        return ((PreparedStatement) statement).executeUpdate();
    }

    @Override
    protected void doPrepareBatch(List<InputSqlParamEvaluator> paramEvaluators) throws SQLException {
        // Every evaluator binds the full parameter set again before addBatch. With three
        // evaluators the batch holds three sets and executeBatch returns three counts.
        for (InputSqlParamEvaluator paramEvaluator : paramEvaluators) {
            doProcessInputParameters(paramEvaluator);
            ((PreparedStatement) statement).addBatch();
        }
    }

    @Override
    protected int[] doExecuteBatch() throws SQLException {
        // executeBatch is declared on Statement, so no cast is needed.
        return statement.executeBatch();
    }

    @Override
    protected boolean doExecute() throws SQLException {
        // The base class gets true here when the first result is a ResultSet, and uses it to
        // decide whether to read the first result set.
        return ((PreparedStatement) statement).execute();
    }

    @Override
    protected ResultSet doExecuteQuery() throws SQLException {
        return ((PreparedStatement) statement).executeQuery();
    }

    @Override
    protected void doCreateStatement(Connection connection) throws SQLException {
        // Replaces the base class's statement field, which the base methods close in their finally
        // blocks.
        statement = connection.prepareStatement(sqlCommand.getSqlText());
    }
}
