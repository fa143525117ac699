package com.garletia.mule.legacy.example;

import static com.garletia.mule.legacy.TestHost.event;

import cassandra.standin.InMemoryCassandraServer;

import com.garletia.mule.cassandradb.api.IndexExpresion;
import com.garletia.mule.cassandradb.connectivity.CassandraDBConnectorConnectionManager;
import com.garletia.mule.cassandradb.processors.GetIndexedSlicesMessageProcessor;
import com.garletia.mule.cassandradb.processors.GetMessageProcessor;
import com.garletia.mule.cassandradb.processors.GetRangeSlicesMessageProcessor;
import com.garletia.mule.cassandradb.processors.RemoveCounterMessageProcessor;
import com.garletia.mule.cassandradb.processors.RemoveMessageProcessor;
import com.garletia.mule.cassandradb.processors.SystemAddColumnFamilyFromObjectMessageProcessor;
import com.garletia.mule.legacy.TestHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnDef;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.CounterColumn;
import org.apache.cassandra.thrift.IndexType;
import org.apache.cassandra.thrift.KsDef;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;

/**
 * The Cassandra connector's part of the host, against the stand-in of a Cassandra 1.0 node (its Thrift service on
 * 127.0.0.1): the connection manager registered as the connector's configuration (keyspace "shop"), and the
 * operations' processors built as the namespace would build them, each run on an event. The column families are
 * added through the connector; the rows are written with a plain Thrift client (the tree has no insert operation).
 * Arguments: AGE NAME=EMAIL,AGE... ; prints each step.
 */
public class CassandraExample
{
    public static void main(String[] args) throws Exception
    {
        try (InMemoryCassandraServer server = new InMemoryCassandraServer(0))
        {
            DefaultMuleContext context = TestHost.context("cassandra-example");
            addKeyspace(server.getPort(), "shop");
            CassandraDBConnectorConnectionManager manager = connectionManager(context, server.getPort(), "shop");
            try
            {
                SystemAddColumnFamilyFromObjectMessageProcessor addCf = processor(context, new SystemAddColumnFamilyFromObjectMessageProcessor("systemAddColumnFamilyFromObject"));
                addCf.setCfDefinition(usersCf("shop"));
                System.out.println("users added, schema " + addCf.process(event(context, null)).getMessage().getPayload());
                addCf.setCfDefinition(visitsCf("shop"));
                addCf.process(event(context, null));

                try (Client client = new Client(server.getPort(), "shop"))
                {
                    for (int i = 1; i < args.length; i++)
                    {
                        String[] user = args[i].split("[=,]");
                        client.insert("users", user[0], "email", text(user[1]));
                        client.insert("users", user[0], "age", text(user[2]));
                        client.count("visits", user[0], "home", i);
                    }
                }

                GetMessageProcessor get = processor(context, new GetMessageProcessor("get"));
                get.setRowKey("#[payload]");
                get.setColumnPath("users:email");
                String first = args[1].split("=")[0];
                System.out.println("get " + first + " email: " + get.process(event(context, first)).getMessage().getPayload());

                GetRangeSlicesMessageProcessor range = rangeSlices(context);
                System.out.println("range slices: " + range.process(event(context, null)).getMessage().getPayload());

                GetIndexedSlicesMessageProcessor indexed = indexedSlices(context, "age", "EQ", args[0]);
                System.out.println("age " + args[0] + ": " + indexed.process(event(context, null)).getMessage().getPayload());

                RemoveMessageProcessor remove = processor(context, new RemoveMessageProcessor("remove"));
                remove.setRowKey("#[payload]");
                remove.setColumnPath("users:email");
                remove.process(event(context, first));
                System.out.println("after removing " + first + " email: " + range.process(event(context, null)).getMessage().getPayload());

                get.setColumnPath("visits:home");
                System.out.println("visits of " + first + ": " + get.process(event(context, first)).getMessage().getPayload());
                RemoveCounterMessageProcessor removeCounter = processor(context, new RemoveCounterMessageProcessor("removeCounter"));
                removeCounter.setRowKey("#[payload]");
                removeCounter.setColumnPath("visits");
                removeCounter.process(event(context, first));
                try
                {
                    get.process(event(context, first));
                }
                catch (Exception e)
                {
                    System.out.println("visits of " + first + " after removeCounter: " + e.getCause());
                }
            }
            finally
            {
                manager.dispose();
            }
        }
    }

    /** The connector's configuration, as the config element registers it. */
    public static CassandraDBConnectorConnectionManager connectionManager(MuleContext context, int port, String keyspace) throws Exception
    {
        CassandraDBConnectorConnectionManager manager = new CassandraDBConnectorConnectionManager();
        manager.setMuleContext(context);
        manager.setHost("127.0.0.1");
        manager.setPort(port);
        manager.setKeyspace(keyspace);
        context.getRegistry().registerObject("cassandra-config", manager);
        return manager;
    }

    public static <T extends DevkitBasedMessageProcessor> T processor(MuleContext context, T processor) throws Exception
    {
        processor.setMuleContext(context);
        processor.initialise();
        processor.start();
        return processor;
    }

    /** All rows from the first key, all their columns. */
    public static GetRangeSlicesMessageProcessor rangeSlices(MuleContext context) throws Exception
    {
        GetRangeSlicesMessageProcessor range = processor(context, new GetRangeSlicesMessageProcessor("getRangeSlices"));
        range.setColumnParent("users");
        range.setStart("");
        range.setFinish("");
        range.setReversed("false");
        range.setCount("100");
        range.setStartKey("");
        range.setEndKey("");
        range.setKeyRangeCount("100");
        return range;
    }

    public static GetIndexedSlicesMessageProcessor indexedSlices(MuleContext context, String column, String op, String value) throws Exception
    {
        GetIndexedSlicesMessageProcessor indexed = processor(context, new GetIndexedSlicesMessageProcessor("getIndexedSlices"));
        indexed.setColumnParent("users");
        indexed.setStart("");
        indexed.setFinish("");
        indexed.setReversed("false");
        indexed.setCount("100");
        indexed.setClauseCount("100");
        indexed.setClauseStartKey("");
        IndexExpresion expression = new IndexExpresion();
        expression.setColumnName(column);
        expression.setOp(op);
        expression.setValue(value);
        indexed.setExpressionList(new ArrayList<Object>(Collections.singletonList(expression)));
        return indexed;
    }

    /** Users: text columns, the age column indexed. */
    public static CfDef usersCf(String keyspace)
    {
        return new CfDef(keyspace, "users").setColumn_metadata(Collections.singletonList(
            new ColumnDef(text("age"), "UTF8Type").setIndex_type(IndexType.KEYS).setIndex_name("users_age")));
    }

    /** Visits: counter columns. */
    public static CfDef visitsCf(String keyspace)
    {
        return new CfDef(keyspace, "visits").setDefault_validation_class("CounterColumnType");
    }

    public static ByteBuffer text(String text)
    {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The keyspace, as an administrator would add it. */
    public static void addKeyspace(int port, String keyspace) throws Exception
    {
        try (Client client = new Client(port, null))
        {
            client.cassandra.system_add_keyspace(new KsDef(keyspace, "org.apache.cassandra.locator.SimpleStrategy", new ArrayList<CfDef>())
                .setStrategy_options(Collections.singletonMap("replication_factor", "1")));
        }
    }

    /** A plain Thrift client of the node, for writing the data. */
    public static class Client implements AutoCloseable
    {
        private final TTransport transport;
        public final Cassandra.Client cassandra;

        public Client(int port, String keyspace) throws Exception
        {
            transport = new TFramedTransport(new TSocket("127.0.0.1", port));
            transport.open();
            cassandra = new Cassandra.Client(new TBinaryProtocol(transport));
            if (keyspace != null)
            {
                cassandra.set_keyspace(keyspace);
            }
        }

        public void insert(String cf, String key, String column, ByteBuffer value) throws Exception
        {
            cassandra.insert(text(key), new ColumnParent(cf), new Column(text(column)).setValue(value).setTimestamp(System.currentTimeMillis() * 1000),
                             ConsistencyLevel.ONE);
        }

        public void count(String cf, String key, String column, long by) throws Exception
        {
            cassandra.add(text(key), new ColumnParent(cf), new CounterColumn(text(column), by), ConsistencyLevel.ONE);
        }

        public void close()
        {
            transport.close();
        }
    }
}
