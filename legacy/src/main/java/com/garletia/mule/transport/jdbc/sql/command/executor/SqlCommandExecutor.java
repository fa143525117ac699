package com.garletia.mule.transport.jdbc.sql.command.executor;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Runs one parsed SQL command on a connection: a query, an update, a batch (one parameter evaluator per row) or a
 * general execution whose result sets and output parameters come back by name.
 */
public interface SqlCommandExecutor
{
    /**
     * The handler's output is returned as the list of rows.
     */
    List<Object> executeQuery(Connection connection, SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator, ResultSetHandler resultSetHandler) throws SQLException;

    int executeUpdate(Connection connection, SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator) throws SQLException;

    /**
     * Each evaluator supplies the parameters for one batch entry. The returned array holds one
     * count per entry.
     */
    int[] executeBatch(Connection connection, SqlCommand sqlCommand, List<InputSqlParamEvaluator> paramEvaluators) throws SQLException;

    /**
     * Result sets come back under resultset1, resultset2 and so on, alongside any output parameter
     * values.
     */
    Map<String, Object> execute(Connection connection, SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator, ResultSetHandler resultSetHandler) throws SQLException;

    void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory);

    RetryPolicyFactory getSqlCommandRetryPolicyFactory();

    /**
     * The timeout is in seconds. AbstractSqlCommandExecutor stores negative values as 0.
     */
    void setExecutionTimeout(int executionTimeout);

    int getExecutionTimeout();
}
