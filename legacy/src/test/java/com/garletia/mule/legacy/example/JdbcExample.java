package com.garletia.mule.legacy.example;

import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.EEJdbcMessageDispatcherFactory;
import com.garletia.mule.transport.jdbc.EEJdbcMessageReceiver;
import com.garletia.mule.transport.jdbc.config.EEJdbcNamespaceHandler;
import com.garletia.mule.transport.jdbc.transformers.CSVToMapsTransformer;
import com.garletia.mule.transport.jdbc.transformers.LastRecordIDTransformer;
import com.garletia.mule.transport.jdbc.transformers.MapsToCSVTransformer;
import com.garletia.mule.transport.jdbc.transformers.MapsToXMLTransformer;
import com.garletia.mule.transport.jdbc.transformers.ResultSetToMapsTransformer;
import com.garletia.mule.transport.jdbc.transformers.XMLToMapsTransformer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.endpoint.DefaultEndpoint;

/**
 * The JDBC transport's part of the host, on an in-memory Derby database: the EE connector with named queries, a
 * dispatcher batch-inserting the rows of a CSV file, a polling receiver reading the new rows and acknowledging each,
 * a stored procedure (a Java procedure) called through the dispatcher, and the transformers on the rows read.
 * The "jdbc" namespace (EEJdbcNamespaceHandler) is refused first: there is no license here.
 * Arguments: CSV-FILE (header CUSTOMER,AMOUNT) CUSTOMER-FOR-THE-TOTAL
 */
public class JdbcExample
{
    /**
     * The payload is one row map, so its keys must match the CSV header CUSTOMER,AMOUNT.
     */
    public static final String INSERT = "INSERT INTO ORDERS(CUSTOMER, AMOUNT) VALUES (#[payload['CUSTOMER'];STRING;IN;EXPRESSION], #[payload['AMOUNT'];INT;IN;EXPRESSION])";
    /**
     * Only rows with PROCESSED = 0 are read, oldest ID first. ACK sets PROCESSED to 1, so an
     * acknowledged row is not read again by a later poll.
     */
    public static final String READ = "SELECT ID, CUSTOMER, AMOUNT FROM ORDERS WHERE PROCESSED = 0 ORDER BY ID";
    public static final String ACK = "UPDATE ORDERS SET PROCESSED = 1 WHERE ID = #[payload['ID'];INT;IN;EXPRESSION]";
    /**
     * The customer comes from the inbound property "customer" that main sets on the event. The
     * total comes back through the OUT parameter.
     */
    public static final String TOTAL = "{call ORDER_TOTAL(#[message.inboundProperties['customer'];STRING;IN;EXPRESSION], #[total;INT;OUT])}";

    public static void main(String[] args) throws Exception
    {
        try
        {
            // Constructing the handler is enough to be refused. The exception is caught so the
            // rest of the example runs without the namespace.
            new EEJdbcNamespaceHandler();
        }
        catch (RuntimeException e)
        {
            System.out.println("jdbc namespace refused: " + e.getMessage());
        }
        DefaultMuleContext context = TestHost.context("jdbc-example");
        EEJdbcConnector connector = connector(context, database("example"));

        List<Map<String, Object>> rows = (List<Map<String, Object>>) new CSVToMapsTransformer().transform(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        // The whole list is one payload, which the dispatcher inserts as a batch.
        dispatch(connector, "jdbc://insertOrder", rows, Collections.<String, Object>emptyMap());
        System.out.println("inserted " + rows.size() + " rows");

        List<Object> received = new ArrayList<Object>();
        // One poll reads every unprocessed row and acknowledges each one.
        receiver(connector, "jdbc://readOrders", received).poll();
        System.out.println("received and acknowledged " + received);
        System.out.println("csv: " + new MapsToCSVTransformer().transform(received).toString().trim().replace("\n", " | "));
        String xml = (String) new MapsToXMLTransformer().transform(received);
        System.out.println("xml: " + xml);
        System.out.println("xml back to maps: " + new XMLToMapsTransformer().transform(xml));
        System.out.println("last record id: " + new LastRecordIDTransformer().transform(received));

        // The payload is empty; the procedure's input comes only from the inbound property.
        MuleEvent total = dispatch(connector, "jdbc://orderTotal", "", Collections.<String, Object>singletonMap("customer", args[1]));
        System.out.println("stored procedure ORDER_TOTAL(" + args[1] + "): " + total.getMessage().getPayload());

        // Read on a plain connection, so the PROCESSED column shows the acknowledgements.
        try (Connection con = connector.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT CUSTOMER, PROCESSED FROM ORDERS ORDER BY ID"))
        {
            System.out.println("table: " + new ResultSetToMapsTransformer().transform(rs));
        }
    }

    /** An in-memory Derby database with the ORDERS table and the ORDER_TOTAL procedure. */
    public static EmbeddedDataSource database(String name) throws SQLException
    {
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName("memory:" + name);
        // The "memory:" database lives only as long as this JVM. Calling database twice with one
        // name fails on CREATE TABLE, because the table already exists.
        dataSource.setCreateDatabase("create");
        try (Connection con = dataSource.getConnection(); Statement st = con.createStatement())
        {
            st.execute("CREATE TABLE ORDERS (ID INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, CUSTOMER VARCHAR(40), AMOUNT INT, PROCESSED INT DEFAULT 0)");
            // The EXTERNAL NAME names orderTotal below, so it must stay public static with this
            // parameter list.
            st.execute("CREATE PROCEDURE ORDER_TOTAL(IN CUSTOMER VARCHAR(40), OUT TOTAL INT) PARAMETER STYLE JAVA READS SQL DATA LANGUAGE JAVA EXTERNAL NAME '"
                       + JdbcExample.class.getName() + ".orderTotal'");
        }
        return dataSource;
    }

    /** The ORDER_TOTAL procedure: the sum of a customer's amounts. */
    public static void orderTotal(String customer, int[] total) throws SQLException
    {
        // Inside a Derby Java procedure, "jdbc:default:connection" is the calling statement's
        // connection.
        try (Connection con = DriverManager.getConnection("jdbc:default:connection");
             PreparedStatement st = con.prepareStatement("SELECT COALESCE(SUM(AMOUNT), 0) FROM ORDERS WHERE CUSTOMER = ?"))
        {
            st.setString(1, customer);
            try (ResultSet rs = st.executeQuery())
            {
                // COALESCE over SUM always yields exactly one row, with 0 for an unknown customer,
                // so next() is not checked.
                rs.next();
                // With PARAMETER STYLE JAVA, the OUT parameter is the first element of a
                // one-element array.
                total[0] = rs.getInt(1);
            }
        }
    }

    /** What the host does with a jdbc:connector element: the connector with its queries, initialised. */
    public static EEJdbcConnector connector(MuleContext context, EmbeddedDataSource dataSource) throws Exception
    {
        EEJdbcConnector connector = new EEJdbcConnector(context);
        connector.setDataSource(dataSource);
        Map<String, String> queries = new HashMap<String, String>();
        queries.put("insertOrder", INSERT);
        queries.put("readOrders", READ);
        // The ack query is stored under the read query's name plus ".ack".
        queries.put("readOrders.ack", ACK);
        queries.put("orderTotal", TOTAL);
        connector.setQueries(queries);
        connector.initialise();
        return connector;
    }

    /** An outbound endpoint: the EE dispatcher sends the payload. */
    public static MuleEvent dispatch(EEJdbcConnector connector, String address, Object payload, Map<String, Object> inboundProperties) throws Exception
    {
        MuleContext context = connector.getMuleContext();
        DefaultEndpoint endpoint = new DefaultEndpoint(connector, address, context);
        MuleEvent event = TestHost.event(context, payload, inboundProperties);
        return new EEJdbcMessageDispatcherFactory().create(endpoint).process(event);
    }

    /** An inbound endpoint: the EE receiver with the endpoint's read and ack statements; routed payloads go to the list. */
    public static EEJdbcMessageReceiver receiver(EEJdbcConnector connector, String address, final List<Object> received) throws Exception
    {
        DefaultEndpoint endpoint = new DefaultEndpoint(connector, address, connector.getMuleContext());
        String[] statements = connector.getReadAndAckStatements(endpoint);
        // statements[0] is the read statement and statements[1] the ack statement; the flow
        // construct is null.
        EEJdbcMessageReceiver receiver = new EEJdbcMessageReceiver(connector, null, endpoint, statements[0], statements[1]);
        // The listener returns the event unchanged and only records the payload.
        receiver.setListener(event -> {
            received.add(event.getMessage().getPayload());
            return event;
        });
        return receiver;
    }
}
