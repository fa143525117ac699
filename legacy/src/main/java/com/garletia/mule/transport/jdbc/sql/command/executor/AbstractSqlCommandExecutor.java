package com.garletia.mule.transport.jdbc.sql.command.executor;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.NullRetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;

/**
 * Abstract implementation of a sql command executor.
 * 
 */
public abstract class AbstractSqlCommandExecutor implements SqlCommandExecutor {

    /**
     * Thrown by doProcessOutputParameters when a command expects output parameters that this
     * executor cannot register.
     */
    static final String OUTPUT_PARAMETERS_NOT_SUPPORTED_ERROR = "Command executor does not support output parameters.";

    /**
     * This is the key prefix in the map that execute returns. A counter starting at 1 is appended
     * to it, giving resultset1, resultset2 and so on.
     */
    private static final String RESULTSET_TEMPLATE_KEY = "resultset";

    /**
     * The logger uses the runtime class, so messages appear under the concrete subclass's name.
     */
    protected transient Logger logger = Logger.getLogger(getClass());

    /**
     * The statement and command are per-call state stored in fields, so one executor instance must
     * not run two commands at the same time.
     */
    protected Statement statement;
    /**
     * This is set at the start of every public call. It is read by the retry success log and by
     * doProcessOutputParameters.
     */
    protected SqlCommand sqlCommand;
    /**
     * The value is in seconds and is passed to setQueryTimeout. The default 0 means no limit.
     */
    private int executionTimeout;
    /**
     * Without a configured factory, the null retry policy applies, so a failing command is never
     * retried.
     */
    private RetryPolicyFactory sqlCommandRetryPolicyFactory = new NullRetryPolicyFactory();

    /**
     * This wraps one execution attempt so that executeWithRetryLogic can call it again after a
     * failure. The result is a ResultSet, an Integer, an int[] or a Boolean, depending on the
     * caller.
     */
    protected interface SqlCommandExecutorDelegate {

        public Object execute() throws SQLException;
    }

    /**
     * Runs a single query and hands its result set to the handler; the statement is always closed,
     * even when preparing or executing it fails.
     */
    @Override
    public List<Object> executeQuery(Connection connection, final SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator,
                                     ResultSetHandler resultSetHandler) throws SQLException {
        try {
            // A null connection or command fails with IllegalArgumentException before any
            // statement is created.
            Validate.notNull(connection);
            Validate.notNull(sqlCommand);

            // This must be stored before doCreateStatement, because subclasses and the log
            // messages read the command from the field.
            this.sqlCommand = sqlCommand;

            // Create statement.
            doCreateStatement(connection);
            // A value of 0 means no timeout, following JDBC semantics; setExecutionTimeout never
            // stores a negative value.
            statement.setQueryTimeout(executionTimeout);

            // Process parameters.
            processParameters(sqlCommand, sqlParamEvaluator);

            // Execute query.
            SqlCommandExecutorDelegate sqlCommandExecutorDelegate = new SqlCommandExecutorDelegate() {

                @Override
                public Object execute() throws SQLException {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Executing query: ").append(sqlCommand.getSqlText()).toString());
                    }

                    // This reads the statement field at execution time, so it runs on the
                    // statement created above.
                    return doExecuteQuery();
                }
            };
            // Retries run again on the same statement with the parameters already bound; creating
            // the statement and binding parameters happen only once.
            ResultSet resultSet = (ResultSet) executeWithRetryLogic(sqlCommandExecutorDelegate);

            // Process resultsets.
            return (List<Object>) resultSetHandler.handle(resultSet);
        } finally {
            // The guard covers a statement that was never created.
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Unlike executeQuery, this method neither validates its arguments nor sets the query timeout.
     */
    @Override
    public int executeUpdate(Connection connection, final SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator)
            throws SQLException {
        try {
            this.sqlCommand = sqlCommand;

            // Create statement.
            doCreateStatement(connection);

            // Process parameters.
            processParameters(sqlCommand, sqlParamEvaluator);

            // Execute query.
            SqlCommandExecutorDelegate sqlCommandExecutorDelegate = new SqlCommandExecutorDelegate() {

                @Override
                public Object execute() throws SQLException {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Executing update: ").append(sqlCommand.getSqlText()).toString());
                    }

                    // The int count is autoboxed so that it fits the delegate's Object result.
                    return doExecuteUpdate();
                }
            };
            // Unboxing the Integer returned by doExecuteUpdate gives the number of affected rows.
            return (Integer) executeWithRetryLogic(sqlCommandExecutorDelegate);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Binds every evaluator's parameter set into one batch before executing, so a retry resubmits
     * the whole batch.
     */
    @Override
    public int[] executeBatch(Connection connection, final SqlCommand sqlCommand, List<InputSqlParamEvaluator> paramEvaluators)
            throws SQLException {
        try {
            this.sqlCommand = sqlCommand;

            // Create statement.
            doCreateStatement(connection);

            // This is logged outside the delegate because the batch is prepared once, before the
            // retry loop, and is not rebuilt on retry.
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Preparing batch for: ").append(sqlCommand.getSqlText()).toString());
            }

            // Prepare batch
            doPrepareBatch(paramEvaluators);

            // Execute batch.
            SqlCommandExecutorDelegate sqlCommandExecutorDelegate = new SqlCommandExecutorDelegate() {

                @Override
                public Object execute() throws SQLException {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Executing batch for: ").append(sqlCommand.getSqlText()).toString());
                    }

                    return doExecuteBatch();
                }
            };

            // The array comes from doExecuteBatch, one entry per batched parameter set, in
            // evaluator order.
            return (int[]) executeWithRetryLogic(sqlCommandExecutorDelegate);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Generic execution that collects every result set under "resultset1", "resultset2" and so on,
     * plus whatever output values subclasses add.
     */
    @Override
    public Map<String, Object> execute(Connection connection, final SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator,
                                       ResultSetHandler resultSetHandler) throws SQLException {
        try {
            Validate.notNull(connection);
            Validate.notNull(sqlCommand);
            this.sqlCommand = sqlCommand;

            // Create statement.
            doCreateStatement(connection);
            // The timeout is read through the getter, so an overriding subclass's value is used
            // here.
            statement.setQueryTimeout(getExecutionTimeout());

            // Process parameters.
            processParameters(sqlCommand, sqlParamEvaluator);

            // Execute.
            SqlCommandExecutorDelegate sqlCommandExecutorDelegate = new SqlCommandExecutorDelegate() {

                @Override
                public Object execute() throws SQLException {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("Executing: ").append(sqlCommand.getSqlText()).toString());
                    }

                    return doExecute();
                }
            };

            // True when the first result is a result set; otherwise the first result is an update
            // count.
            Boolean firstResultIsAResultSet = (Boolean) executeWithRetryLogic(sqlCommandExecutorDelegate);

            // Process resultsets.
            Map<String, Object> result = new HashMap<String, Object>();

            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Processing resultSets for: ").append(sqlCommand.getSqlText()).toString());
            }

            // This must run before the finally block closes the statement, because every result is
            // read from that statement.
            doProcessResults(result, resultSetHandler, firstResultIsAResultSet);

            return result;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Input parameters are bound before output parameters are registered, so one statement carries
     * both.
     */
    private void processParameters(SqlCommand sqlCommand, InputSqlParamEvaluator sqlParamEvaluator) throws SQLException {

        // Set input parameters
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Filling input parameters for: ").append(sqlCommand.getSqlText()).toString());
        }

        doProcessInputParameters(sqlParamEvaluator);

        // Register output parameters
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Registering output parameters for: ").append(sqlCommand.getSqlText()).toString());
        }

        doProcessOutputParameters();
    }

    /**
     * Walks through every result the statement returns, keeping result sets and skipping update
     * counts. For example, the sequence update, rows, rows yields resultset1 and resultset2.
     */
    protected void doProcessResults(Map<String, Object> result, ResultSetHandler resultSetHandler, boolean firstResultIsAResultSet)
            throws SQLException {
        // This counts result sets from 1. After the loop, i - 1 is the number collected.
        int i = 1;
        boolean isFirstLoop = true;
        // Fetch result set.
        while (true) {
            // Result set is null only when update count is greater than -1.
            ResultSet resultSet;

            // Fetch next resultSet.
            resultSet = null;
            // On the first pass the execute flag tells us whether a result set exists; later
            // passes rely on getResultSet returning null for update counts.
            if (isFirstLoop && firstResultIsAResultSet) {
                resultSet = statement.getResultSet();
            } else if (!isFirstLoop) {
                resultSet = statement.getResultSet();
            }

            if (resultSet != null) {
                // The result set is handled while it is still open, because the getMoreResults
                // call below closes it.
                Object handledResultSet = resultSetHandler.handle(resultSet);
                String resultsetKey = new StringBuilder(RESULTSET_TEMPLATE_KEY).append(i).toString();
                result.put(resultsetKey, handledResultSet);

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Obtained result  name: ").append(resultsetKey).append(" value : ")
                            .append(handledResultSet).toString());
                }

                i++;
            }

            // If there are no more results and no more updateCounts we finish, else it means that
            // there are no more resultSets.
            boolean nextResultIsAResultSet = statement.getMoreResults();
            // Per JDBC, no result set together with an update count of -1 means nothing remains.
            // An update count of 0 or more is skipped and the loop continues.
            int updateCount = statement.getUpdateCount();
            if (!nextResultIsAResultSet && (-1 == updateCount)) {
                break;
            }

            isFirstLoop = false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Processed resultsets: ").append(Integer.toString(i - 1)).toString());
        }
    }

    /**
     * A new policy is created for each call, so retry state is never shared between commands. The
     * loop ends either when execution succeeds or when the policy is exhausted.
     */
    protected Object executeWithRetryLogic(SqlCommandExecutorDelegate sqlCommandExecutorDelegate) throws SQLException {
        // The policy is created outside the loop, so it sees every attempt of this one call.
        RetryPolicy retryPolicy = sqlCommandRetryPolicyFactory.create();
        while (true) {
            try {
                // Each attempt reruns the whole delegate from the start; a failed execution is
                // never resumed partway.
                Object result = sqlCommandExecutorDelegate.execute();

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Command executed successfully: ").append(sqlCommand.getSqlText()).toString());
                }
                return result;
            } catch (SQLException e) {
                logger.debug("Checking status of retry policy");
                // The policy decides, possibly after waiting, whether another attempt is allowed
                // for this failure.
                PolicyStatus policyStatus = retryPolicy.applyPolicy(e);
                if (policyStatus.isExhausted()) {
                    logger.debug("Retry policy exhausted, re-throwing exception");
                    // This rethrows the latest failure, not the first one.
                    throw e;
                }
                logger.debug("Retry policy OK, retrying");
            } catch (RuntimeException e) {
                // Runtime exceptions bypass the policy and are never retried.
                logger.debug("Exception not caught by retry policy");
                throw e;
            }
        }
    }

    /**
     * Creates a statement useful for then executing a command. The connections is used to create it.
     * 
     * @param connection the connection to use when creating the statement.
     * @throws SQLException thrown if there is a problem creating the statement.
     */
    protected abstract void doCreateStatement(Connection connection) throws SQLException;

    /**
     * Executes a command from the currently created statement.
     * 
     * @return true if the first result of the execution is a result set.
     * @throws SQLException thrown if there is a problem executing the command.
     */
    protected abstract boolean doExecute() throws SQLException;

    /**
     * Executes a query from the currently created statement and returns the result set of this execution.
     * 
     * @return the result set obtained from the execution.
     * @throws SQLException thrown if there is a problem executing the query.
     */
    protected abstract ResultSet doExecuteQuery() throws SQLException;

    /**
     * Processes all the input parameters for the given sql parameter evaluator.
     * 
     * @param paramEvaluator the param evaluator used to evaluate the parameter values for this command.
     * @throws SQLException thrown if there is a problem processing the input parameters.
     */
    protected abstract void doProcessInputParameters(InputSqlParamEvaluator paramEvaluator) throws SQLException;

    /**
     * Registers the output parameters for this command.
     * 
     * @throws SQLException thrown if there is a problem registering the output parameters.
     */
    protected void doProcessOutputParameters() throws SQLException {
        // If no output parameters are expected and we reach this point, then we need to know that this
        // executor does not support them.
        if (sqlCommand.getOutputParams().size() != 0) {
            // Reached only when the command declares output parameters; commands with none pass
            // through silently.
            throw new IllegalStateException(OUTPUT_PARAMETERS_NOT_SUPPORTED_ERROR);
        }
    }

    /**
     * Executes an update query from the currently created statement and returns the count of updated rows by the query.
     * 
     * @return the amount of updated rows by the query.
     * @throws SQLException thrown if there is a problem executing the query.
     */
    protected abstract int doExecuteUpdate() throws SQLException;

    /**
     * Prepares a batch from the currently created statement to then be executed.
     * 
     * @param paramEvaluators the different evaluators to use for each statement execution.
     * @throws SQLException thrown if there is a problem preparing the batch.
     */
    protected abstract void doPrepareBatch(List<InputSqlParamEvaluator> paramEvaluators) throws SQLException;

    /**
     * Executes a batch from the currently created statement and returns all the results from it.
     * 
     * @return the results from the execution of the batched queries.
     * @throws SQLException thrown if there is a problem obtaining any of the batch query results.
     */
    protected abstract int[] doExecuteBatch() throws SQLException;

    @Override
    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory) {
        // A null factory is rejected, so executeWithRetryLogic always has a factory to call.
        Validate.notNull(retryPolicyFactory);
        this.sqlCommandRetryPolicyFactory = retryPolicyFactory;
    }

    @Override
    public RetryPolicyFactory getSqlCommandRetryPolicyFactory() {
        return sqlCommandRetryPolicyFactory;
    }

    @Override
    public void setExecutionTimeout(int executionTimeout) {
        // Negative values are clamped to 0, which means no limit; for example, -5 becomes 0.
        this.executionTimeout = (executionTimeout >= 0) ? executionTimeout : 0;
    }

    @Override
    public int getExecutionTimeout() {
        return this.executionTimeout;
    }
}
