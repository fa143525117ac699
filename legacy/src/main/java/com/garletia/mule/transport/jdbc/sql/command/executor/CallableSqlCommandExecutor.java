/*
 * Extends the prepared executor for commands of type STORE_PROCEDURE_CALL. For these it prepares a
 * call, registers each output parameter by index and JDBC type, and copies output values into the
 * result map after the result sets. Other command types keep the prepared behaviour, where any
 * output parameter causes an IllegalStateException. The base class sets sqlCommand before
 * doCreateStatement and registers output parameters after the inputs.
 */
package com.garletia.mule.transport.jdbc.sql.command.executor;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommandType;
import com.garletia.mule.transport.jdbc.sql.param.OutputSqlParam;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Implementation of a sql command executor that works with callable statements.
 * 
 */
public class CallableSqlCommandExecutor extends PreparedSqlCommandExecutor {

    /**
     * When true, an output value that is a ResultSet goes through the caller's handler; otherwise
     * the raw ResultSet is stored.
     */
    private boolean handleOutputResultSets;

    public CallableSqlCommandExecutor() {
        this(false);
    }

    public CallableSqlCommandExecutor(boolean handleOutputResultSets) {
        this.handleOutputResultSets = handleOutputResultSets;
    }

    @Override
    protected void doProcessOutputParameters() throws SQLException {
        // For other types the base check throws if any output parameters are present.
        if (sqlCommand.getType() == SqlCommandType.STORE_PROCEDURE_CALL) {
            for (OutputSqlParam param : sqlCommand.getOutputParams()) {
                ((CallableStatement) statement).registerOutParameter(param.getIndex(), param.getType().getId());
            }
        } else {
            super.doProcessOutputParameters();
        }
    }

    @Override
    protected void doProcessResults(Map<String, Object> results, ResultSetHandler resultSetHandler,
                                    boolean firstResultIsAResultSet) throws SQLException {
        // Result sets go in first under resultset1, resultset2 and so on. Output parameters are
        // added under their own names, so one named resultset1 would replace the first result set.
        super.doProcessResults(results, resultSetHandler, firstResultIsAResultSet);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Processing output parameters for: ").append(sqlCommand.getSqlText()).toString());
        }
        // For other command types this list is empty, because the base check would have thrown
        // earlier.
        for (OutputSqlParam param : sqlCommand.getOutputParams()) {
            // Output values are read only after every result set has been consumed.
            Object paramValue = ((CallableStatement) statement).getObject(param.getIndex());
            if (handleOutputResultSets && paramValue instanceof ResultSet) {
                paramValue = resultSetHandler.handle((ResultSet) paramValue);
            }
            results.put(param.getName(), paramValue);
        }
    }

    @Override
    protected void doCreateStatement(Connection connection) throws SQLException {
        if (sqlCommand.getType() == SqlCommandType.STORE_PROCEDURE_CALL) {
            // prepareCall returns a CallableStatement, which the casts in this class need.
            statement = connection.prepareCall(sqlCommand.getSqlText());
        } else {
            super.doCreateStatement(connection);
        }
    }
}
