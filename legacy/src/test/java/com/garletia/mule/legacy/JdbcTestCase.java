package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.legacy.example.JdbcExample;
import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.config.EEJdbcNamespaceHandler;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommandType;
import com.garletia.mule.transport.jdbc.sql.command.executor.PreparedSqlCommandExecutor;
import com.garletia.mule.transport.jdbc.transformers.CSVToMapsTransformer;
import com.garletia.mule.transport.jdbc.transformers.MapsToCSVTransformer;
import com.garletia.mule.transport.jdbc.transformers.MapsToXMLTransformer;
import com.garletia.mule.transport.jdbc.transformers.XMLToMapsTransformer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.DefaultMuleException;
import org.mule.retry.PolicyStatus;

/**
 * The EE JDBC transport on an in-memory Derby database, from just behind the license check of its namespace.
 */
public class JdbcTestCase
{
    private static int databases;

    private EEJdbcConnector connector() throws Exception
    {
        DefaultMuleContext context = TestHost.context("jdbc");
        EmbeddedDataSource dataSource = JdbcExample.database("test" + databases++);
        return JdbcExample.connector(context, dataSource);
    }

    @Test
    public void namespaceIsRefusedWithoutLicense()
    {
        assertThrows(RuntimeException.class, EEJdbcNamespaceHandler::new);
    }

    @Test
    public void batchInsertPollWithAcksAndStoredProcedure() throws Exception
    {
        EEJdbcConnector connector = connector();
        List<Map<String, Object>> rows = (List<Map<String, Object>>) new CSVToMapsTransformer().transform("CUSTOMER,AMOUNT\nann,10\nbob,5\nann,7\n");
        JdbcExample.dispatch(connector, "jdbc://insertOrder", rows, Collections.<String, Object>emptyMap());

        List<Object> received = new ArrayList<Object>();
        JdbcExample.receiver(connector, "jdbc://readOrders", received).poll();
        assertEquals(3, received.size());
        assertEquals("bob", ((Map) received.get(1)).get("CUSTOMER"));
        List<Object> again = new ArrayList<Object>();
        JdbcExample.receiver(connector, "jdbc://readOrders", again).poll();
        assertTrue("acknowledged rows are not read again", again.isEmpty());

        Object total = JdbcExample.dispatch(connector, "jdbc://orderTotal", "", Collections.<String, Object>singletonMap("customer", "ann")).getMessage().getPayload();
        assertEquals(17, ((Map) total).get("total"));
    }

    @Test
    public void singleRowIsAcknowledgedAndSelectThroughDispatcher() throws Exception
    {
        EEJdbcConnector connector = connector();
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("CUSTOMER", "cy");
        row.put("AMOUNT", "3");
        JdbcExample.dispatch(connector, "jdbc://insertOrder", Collections.singletonList(row), Collections.<String, Object>emptyMap());
        List<Object> received = new ArrayList<Object>();
        JdbcExample.receiver(connector, "jdbc://readOrders", received).poll();
        assertEquals(1, received.size());
        connector.getQueries().put("processed", "SELECT CUSTOMER FROM ORDERS WHERE PROCESSED = 1");
        List<?> processed = (List<?>) JdbcExample.dispatch(connector, "jdbc://processed", "", Collections.<String, Object>emptyMap()).getMessage().getPayload();
        assertEquals(1, processed.size());
    }

    @Test
    public void parserTurnsParameterExpressionsIntoPlaceholders()
    {
        SqlCommand command = new com.garletia.mule.transport.jdbc.sql.command.parser.OracleSqlCommandParserFactory().create().parse(JdbcExample.TOTAL);
        assertEquals("{call ORDER_TOTAL(?, ?)}", command.getSqlText());
        assertEquals(SqlCommandType.STORE_PROCEDURE_CALL, command.getType());
        assertEquals(1, command.getInputParams().size());
        assertEquals("total", command.getOutputParams().get(0).getName());
        assertEquals(2, command.getOutputParams().get(0).getIndex());
        assertEquals(SqlCommandType.UNDEFINED, new com.garletia.mule.transport.jdbc.sql.command.parser.OracleSqlCommandParserFactory().create().parse("DROP TABLE ORDERS").getType());
    }

    @Test
    public void retryPolicyIsAskedAfterEachFailureUntilExhausted() throws Exception
    {
        EEJdbcConnector connector = connector();
        final int[] failures = {0};
        connector.setSqlCommandRetryPolicyFactory(() -> cause -> ++failures[0] < 3 ? PolicyStatus.policyOk() : PolicyStatus.policyExhausted(cause));
        // prepared fine, fails when run: division by zero on the one row
        connector.getQueries().put("failing", "UPDATE ORDERS SET AMOUNT = 1 / (AMOUNT - AMOUNT)");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("CUSTOMER", "dee");
        row.put("AMOUNT", "4");
        JdbcExample.dispatch(connector, "jdbc://insertOrder", Collections.singletonList(row), Collections.<String, Object>emptyMap());
        connector.setSqlStatementStrategyFactory(null);
        connector.setSqlCommandExecutorFactory(null);
        connector.setAckSqlCommandExecutorFactory(null);
        connector.initialise();
        DefaultMuleException e = assertThrows(DefaultMuleException.class,
            () -> JdbcExample.dispatch(connector, "jdbc://failing", "", Collections.<String, Object>emptyMap()));
        assertTrue(e.getCause() instanceof SQLException);
        assertEquals(3, failures[0]);
    }

    @Test
    public void resultSetsAfterAnUpdateCountAreKept() throws Exception
    {
        // the driver's part: one statement whose results are rows, an update count of 1, rows
        final Object[] results = {"first", 1, "second"};
        final int[] current = {0};
        PreparedStatement statement = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
            Object result = current[0] < results.length ? results[current[0]] : null;
            switch (method.getName())
            {
                case "execute": return result instanceof String;
                case "getMoreResults": return ++current[0] < results.length && results[current[0]] instanceof String;
                case "getUpdateCount": return result instanceof Integer ? result : -1;
                case "getResultSet": return result instanceof String ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSet.class}, (rs, m, a) -> result) : null;
                default: return null;
            }
        });
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> statement);
        SqlCommand command = new SqlCommand("SELECT 1; UPDATE T SET A = 1; SELECT 2", SqlCommandType.UNDEFINED, Collections.emptyList(), Collections.emptyList());
        Map<String, Object> result = new PreparedSqlCommandExecutor().execute(connection, command, param -> null, ResultSet::toString);
        assertEquals("first", result.get("resultset1"));
        assertEquals("second", result.get("resultset2"));
    }

    @Test
    public void csvBytesAreDecodedWithTheGivenEncoding() throws Exception
    {
        // the host's part: a message's bytes and its encoding handed to the transformer
        List<Map<String, Object>> rows = (List<Map<String, Object>>) new CSVToMapsTransformer()
        {
            Object transform(byte[] csv, String encoding) throws Exception
            {
                return doTransform(csv, encoding);
            }
        }.transform("NAME\nJos\u00e9\n".getBytes(StandardCharsets.UTF_16), "UTF-16");
        assertEquals("Jos\u00e9", rows.get(0).get("NAME"));
    }

    @Test
    public void transformersRoundTripRows() throws Exception
    {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) new CSVToMapsTransformer().transform("NAME,NOTE\n\"Smith, J\",\"said \"\"hi\"\"\"\nLee,\n");
        assertEquals("Smith, J", rows.get(0).get("NAME"));
        assertEquals("said \"hi\"", rows.get(0).get("NOTE"));
        assertEquals(null, rows.get(1).get("NOTE"));
        assertEquals("NAME,NOTE\n\"Smith, J\",\"said \"\"hi\"\"\"\nLee,\n", new MapsToCSVTransformer().transform(rows));
        Map<String, Object> typed = new LinkedHashMap<String, Object>();
        typed.put("ID", 7);
        typed.put("NAME", "x");
        typed.put("NOTE", null);
        Object back = new XMLToMapsTransformer().transform(new MapsToXMLTransformer().transform(Collections.singletonList(typed)));
        assertEquals(Collections.singletonList(typed), back);
    }
}
