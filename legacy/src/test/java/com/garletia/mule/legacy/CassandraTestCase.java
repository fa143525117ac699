package com.garletia.mule.legacy;

import static com.garletia.mule.legacy.TestHost.event;
import static com.garletia.mule.legacy.example.CassandraExample.processor;
import static com.garletia.mule.legacy.example.CassandraExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cassandra.standin.InMemoryCassandraServer;

import com.garletia.mule.cassandradb.ColumnSerializer;
import com.garletia.mule.cassandradb.api.IndexExpresion;
import com.garletia.mule.cassandradb.connection.UnableToAcquireConnectionException;
import com.garletia.mule.cassandradb.connectivity.CassandraDBConnectorConnectionManager;
import com.garletia.mule.cassandradb.processors.GetIndexedSlicesMessageProcessor;
import com.garletia.mule.cassandradb.processors.GetMessageProcessor;
import com.garletia.mule.cassandradb.processors.GetRangeSlicesMessageProcessor;
import com.garletia.mule.cassandradb.processors.RemoveCounterMessageProcessor;
import com.garletia.mule.cassandradb.processors.RemoveMessageProcessor;
import com.garletia.mule.cassandradb.processors.SetQueryKeyspaceMessageProcessor;
import com.garletia.mule.cassandradb.processors.SystemAddColumnFamilyFromObjectMessageProcessor;
import com.garletia.mule.legacy.example.CassandraExample;
import com.garletia.mule.legacy.example.CassandraExample.Client;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.NotFoundException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.MessagingException;
import org.mule.api.processor.MessageProcessor;

/**
 * The Cassandra connector's processors, through its connection manager, against the stand-in node on 127.0.0.1
 * (keyspace "shop"; column families "users", age indexed, and "visits", counters).
 */
public class CassandraTestCase
{
    private InMemoryCassandraServer server;
    private DefaultMuleContext context;
    private CassandraDBConnectorConnectionManager manager;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 is passed and the real port is read back through getPort, so no fixed port is
        // needed.
        server = new InMemoryCassandraServer(0);
        context = TestHost.context("cassandra");
        CassandraExample.addKeyspace(server.getPort(), "shop");
        manager = CassandraExample.connectionManager(context, server.getPort(), "shop");
    }

    @After
    public void tearDown()
    {
        manager.dispose();
        server.close();
    }

    private Object run(MessageProcessor processor, Object payload) throws Exception
    {
        return processor.process(event(context, payload)).getMessage().getPayload();
    }

    private void addColumnFamilies() throws Exception
    {
        // One instance adds both column families; only its definition changes between runs.
        SystemAddColumnFamilyFromObjectMessageProcessor add = processor(context, new SystemAddColumnFamilyFromObjectMessageProcessor("systemAddColumnFamilyFromObject"));
        add.setCfDefinition(CassandraExample.usersCf("shop"));
        run(add, null);
        add.setCfDefinition(CassandraExample.visitsCf("shop"));
        run(add, null);
    }

    private void users(String... users) throws Exception
    {
        try (Client client = new Client(server.getPort(), "shop"))
        {
            for (String user : users)
            {
                String[] fields = user.split("[=,]");
                client.insert("users", fields[0], "email", text(fields[1]));
                client.insert("users", fields[0], "age", text(fields[2]));
            }
        }
    }

    private GetMessageProcessor get(String columnPath) throws Exception
    {
        GetMessageProcessor get = processor(context, new GetMessageProcessor("get"));
        // The row key is an expression, so each run takes the key from the event payload.
        get.setRowKey("#[payload]");
        get.setColumnPath(columnPath);
        return get;
    }

    private static Throwable causeOf(Exception e)
    {
        // Processor failures reach the test as MessagingException, with the node's own error as
        // the cause.
        assertTrue(e.toString(), e instanceof MessagingException);
        return e.getCause();
    }

    /**
     * Builds a row from alternating names and values. An odd count of arguments fails with
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> row(Object... nameValues)
    {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            row.put((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    @Test
    public void operationsRunOnTheNode() throws Exception
    {
        addColumnFamilies();
        users("ann=ann@example.org,30", "bob=bob@example.org,25", "cid=cid@example.org,30");
        try (Client client = new Client(server.getPort(), "shop"))
        {
            client.count("visits", "ann", "home", 3);
            // Counter updates add up: 3 and then 2 give the 5 read below.
            client.count("visits", "ann", "home", 2);
        }

        assertEquals("ann@example.org", run(get("users:email"), "ann"));
        assertEquals(5L, run(get("visits:home"), "ann"));

        GetRangeSlicesMessageProcessor range = CassandraExample.rangeSlices(context);
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("ann", row("age", "30", "email", "ann@example.org"));
        all.put("bob", row("age", "25", "email", "bob@example.org"));
        all.put("cid", row("age", "30", "email", "cid@example.org"));
        // Map equality ignores order, so this compares rows and columns but not the order they are
        // returned in.
        assertEquals(all, run(range, null));

        Map<String, Object> thirty = new LinkedHashMap<>(all);
        thirty.remove("bob");
        // The age index returns ann and cid, the two users aged 30.
        assertEquals(thirty, run(CassandraExample.indexedSlices(context, "age", "EQ", "30"), null));

        RemoveMessageProcessor remove = processor(context, new RemoveMessageProcessor("remove"));
        remove.setRowKey("#[payload]");
        remove.setColumnPath("users:email");
        // remove returns its row key as the payload.
        assertEquals("ann", run(remove, "ann"));
        // Removing one column keeps the rest of the row.
        all.put("ann", row("age", "30"));
        assertEquals(all, run(range, null));

        RemoveCounterMessageProcessor removeCounter = processor(context, new RemoveCounterMessageProcessor("removeCounter"));
        removeCounter.setRowKey("ann");
        removeCounter.setColumnPath("visits:home");
        run(removeCounter, null);
        try
        {
            run(get("visits:home"), "ann");
            fail();
        }
        catch (Exception e)
        {
            // Once the counter is removed, reading it fails with NotFoundException instead of
            // returning zero.
            assertTrue(causeOf(e).toString(), causeOf(e) instanceof NotFoundException);
        }
    }

    @Test
    public void getReadsAColumnAsItsSerializerSays() throws Exception
    {
        addColumnFamilies();
        try (Client client = new Client(server.getPort(), "shop"))
        {
            // Eight bytes holding a big-endian long. flip makes the buffer readable from position
            // 0.
            client.insert("users", "ann", "logins", (ByteBuffer) ByteBuffer.allocate(8).putLong(42L).flip());
        }
        ColumnSerializer serializer = new ColumnSerializer();
        serializer.setKey("logins");
        // The serializer pairs the column name with the Java type its bytes decode to.
        serializer.setType("java.lang.Long");
        GetMessageProcessor get = get("users:logins");
        get.setColumnSerializers(Collections.singletonList(serializer));
        assertEquals(42L, run(get, "ann"));
    }

    @Test
    public void rangeSlicesHonourKeysTokensAndCounts() throws Exception
    {
        addColumnFamilies();
        users("ann=ann@example.org,30", "bob=bob@example.org,25", "cid=cid@example.org,30", "dan=dan@example.org,41");
        GetRangeSlicesMessageProcessor range = CassandraExample.rangeSlices(context);
        range.setStartKey("bob");
        range.setEndKey("cid");
        range.setFinish("age");
        // Unlike map equality, this compares the order of the returned keys. Both ends are
        // included: bob to cid yields both rows.
        assertEquals(Arrays.asList("bob", "cid"), Arrays.asList(((Map<?, ?>) run(range, null)).keySet().toArray()));
        // Finishing at "age" cuts each row's columns at age, so email, which sorts after it, is
        // left out.
        assertEquals(row("age", "25"), ((Map<?, ?>) run(range, null)).get("bob"));

        // Keys are cleared so that only the tokens define the range.
        range.setStartKey(null);
        range.setEndKey(null);
        range.setStartToken("ann");
        // An empty end token leaves the range open. The start token ann is itself excluded, and a
        // key range count of 2 stops at bob and cid, leaving out dan.
        range.setEndToken("");
        range.setKeyRangeCount("2");
        range.setFinish("");
        // Reversed with a count of 1 returns only each row's last column, email.
        range.setReversed("true");
        range.setCount("1");
        Map<?, ?> afterAnn = (Map<?, ?>) run(range, null);
        assertEquals(Arrays.asList("bob", "cid"), Arrays.asList(afterAnn.keySet().toArray()));
        assertEquals(row("email", "bob@example.org"), afterAnn.get("bob"));
    }

    @Test
    public void indexedSlicesMatchEveryExpression() throws Exception
    {
        addColumnFamilies();
        users("ann=ann@example.org,30", "bob=bob@example.org,25", "cid=cid@example.org,30");
        GetIndexedSlicesMessageProcessor indexed = CassandraExample.indexedSlices(context, "age", "EQ", "30");
        IndexExpresion email = new IndexExpresion();
        email.setColumnName("email");
        email.setOp("GT");
        email.setValue("b");
        IndexExpresion age = new IndexExpresion();
        age.setColumnName("age");
        age.setOp("EQ");
        age.setValue("30");
        // Every expression must match. Age 30 gives ann and cid, and email greater than "b" leaves
        // only cid.
        indexed.setExpressionList(Arrays.asList(age, email));
        assertEquals(Collections.singleton("cid"), ((Map<?, ?>) run(indexed, null)).keySet());
    }

    @Test
    public void removeWithOnlyTheColumnFamilyDeletesTheRow() throws Exception
    {
        addColumnFamilies();
        users("ann=ann@example.org,30", "bob=bob@example.org,25");
        RemoveMessageProcessor remove = processor(context, new RemoveMessageProcessor("remove"));
        remove.setRowKey("bob");
        // A column path with no column names the whole row, so bob disappears from the range
        // results.
        remove.setColumnPath("users");
        run(remove, null);
        assertEquals(Collections.singleton("ann"), ((Map<?, ?>) run(CassandraExample.rangeSlices(context), null)).keySet());
    }

    @Test
    public void queryKeyspaceStaysOnItsConnectionAndOtherCredentialsGetTheirOwn() throws Exception
    {
        addColumnFamilies();
        users("ann=ann@example.org,30");
        CassandraExample.addKeyspace(server.getPort(), "archive");
        try (Client client = new Client(server.getPort(), "archive"))
        {
            // The archive keyspace holds an older email for ann, so each read's result shows which
            // keyspace it used.
            client.cassandra.system_add_column_family(CassandraExample.usersCf("archive"));
            client.insert("users", "ann", "email", text("ann@old.example.org"));
        }
        SetQueryKeyspaceMessageProcessor setKeyspace = processor(context, new SetQueryKeyspaceMessageProcessor("setQueryKeyspace"));
        setKeyspace.setValue("#[payload]");
        // setQueryKeyspace returns the keyspace name it switched to.
        assertEquals("archive", run(setKeyspace, "archive"));

        // the pooled connection keeps the keyspace; a processor with its own credentials gets a connection of its own
        assertEquals("ann@old.example.org", run(get("users:email"), "ann"));
        GetMessageProcessor asClerk = get("users:email");
        asClerk.setUsername("clerk");
        asClerk.setPassword("secret");
        assertEquals("ann@example.org", run(asClerk, "ann"));

        try
        {
            // Switching to a keyspace that does not exist fails with InvalidRequestException from
            // the node.
            run(setKeyspace, "nowhere");
            fail();
        }
        catch (Exception e)
        {
            assertTrue(causeOf(e).toString(), causeOf(e) instanceof InvalidRequestException);
        }
    }

    @Test
    public void anUnreachableNodeFailsTheOperation() throws Exception
    {
        // With the server closed and the manager pointed at a freshly released port, no node
        // answers.
        server.close();
        int port;
        // Binding to port 0 picks a free port, and closing the socket releases it before it is
        // used.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            port = free.getLocalPort();
        }
        manager.setPort(port);
        try
        {
            run(get("users:email"), "ann");
            fail();
        }
        catch (Exception e)
        {
            // The connection failure surfaces as UnableToAcquireConnectionException, not as a raw
            // socket error.
            assertTrue(causeOf(e).toString(), causeOf(e) instanceof UnableToAcquireConnectionException);
        }
    }
}
