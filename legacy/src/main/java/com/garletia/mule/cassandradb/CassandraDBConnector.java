package com.garletia.mule.cassandradb;

import com.garletia.mule.cassandradb.api.IndexExpresion;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.AuthenticationException;
import org.apache.cassandra.thrift.AuthenticationRequest;
import org.apache.cassandra.thrift.AuthorizationException;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.IndexClause;
import org.apache.cassandra.thrift.IndexExpression;
import org.apache.cassandra.thrift.IndexOperator;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SchemaDisagreementException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;
import org.apache.cassandra.thrift.TimedOutException;
import org.apache.cassandra.thrift.UnavailableException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Cassandra connector: one connection to a node's Thrift service (framed transport, binary
 * protocol) and the operations the processors run on it.
 *
 * Column paths and parents are written "ColumnFamily" or "ColumnFamily:column"; row keys, column
 * names and the bounds of slices are UTF-8 text. Slices come back as a map of row key to a map of
 * column name to value, in the node's order; values are UTF-8 text, counter values numbers.
 */
public class CassandraDBConnector {

    private String host = "localhost";
    /**
     * 9160 is the usual port of Cassandra's Thrift service.
     */
    private int port = 9160;
    private String keyspace;
    /**
     * ONE: each read and write waits for a single replica only.
     */
    private ConsistencyLevel consistencyLevel = ConsistencyLevel.ONE;

    /**
     * Both are null while disconnected. connect sets them and disconnect clears them.
     */
    private TTransport transport;
    private Cassandra.Client client;

    /**
     * Opens the connection, logs in when a username is given and sets the configured keyspace.
     */
    public void connect(String username, String password)
        throws TException, AuthenticationException, AuthorizationException, InvalidRequestException {
        // The node's Thrift server must also use framed transport for the binary protocol to be
        // read.
        transport = new TFramedTransport(new TSocket(host, port));
        transport.open();
        client = new Cassandra.Client(new TBinaryProtocol(transport));
        try {
            // With no username, no login request is sent.
            if (username != null) {
                Map<String, String> credentials = new HashMap<String, String>();
                credentials.put("username", username);
                credentials.put("password", password);
                client.login(new AuthenticationRequest(credentials));
            }
            // With no keyspace set, calls that need one fail until setQueryKeyspace is called.
            if (keyspace != null) {
                client.set_keyspace(keyspace);
            }
        } catch (Exception e) {
            // Closes the half-built connection before rethrowing, so a failed login or keyspace
            // leaves the connector disconnected.
            disconnect();
            throw e;
        }
    }

    public void disconnect() {
        if (transport != null) {
            transport.close();
        }
        // The fields are cleared even if the transport was already closed, so connect can be
        // called again.
        transport = null;
        client = null;
    }

    public boolean isConnected() {
        return transport != null && transport.isOpen();
    }

    public String connectionId() {
        // Example: host "localhost", port 9160 and keyspace "ks" give "localhost:9160/ks". With no
        // keyspace the id ends in "/null".
        return host + ":" + port + "/" + keyspace;
    }

    /**
     * Reads one column of a row. The value is read as its column serializer says, else as text;
     * a counter column gives its count.
     */
    public Object get(String rowKey, String columnPath, List<ColumnSerializer> columnSerializers)
        throws InvalidRequestException, NotFoundException, UnavailableException, TimedOutException, TException {
        // A missing column throws NotFoundException rather than returning null.
        ColumnOrSuperColumn result = client.get(bytes(rowKey), toColumnPath(columnPath), consistencyLevel);
        if (result.isSetCounter_column()) {
            // A counter value is returned as a long, and serializers are not consulted.
            return result.getCounter_column().getValue();
        }
        Column column = result.getColumn();
        String name = text(column.bufferForName());
        if (columnSerializers != null) {
            for (ColumnSerializer serializer : columnSerializers) {
                // Names are compared exactly. When keys repeat, the first matching serializer
                // wins.
                if (name.equals(serializer.getKey())) {
                    return read(column.bufferForValue(), serializer.getType());
                }
            }
        }
        // A column with no serializer is read as UTF-8 text.
        return text(column.bufferForValue());
    }

    /**
     * Rows that match the index expressions (starting at clauseStartKey, at most clauseCount), each
     * with its columns from start to finish (at most count, reversed if asked).
     */
    public Object getIndexedSlices(String columnParent, String start, String finish, boolean reversed, int count,
                                   int clauseCount, String clauseStartKey, List<IndexExpresion> expressionList) throws InvalidRequestException, UnavailableException, TimedOutException, TException {
        List<IndexExpression> expressions = new ArrayList<IndexExpression>();
        for (IndexExpresion expression : expressionList) {
            // IndexOperator.valueOf needs the exact constant name. "eq" in lower case throws
            // IllegalArgumentException, and a null op throws too.
            expressions.add(new IndexExpression(bytes(expression.getColumnName()), IndexOperator.valueOf(expression.getOp()), bytes(expression.getValue())));
        }
        // A null clauseStartKey is sent as zero-length bytes.
        IndexClause clause = new IndexClause(expressions, bytes(clauseStartKey), clauseCount);
        return toMap(client.get_indexed_slices(toColumnParent(columnParent), clause, predicate(start, finish, reversed, count), consistencyLevel));
    }

    /**
     * Rows in a key range (startKey to endKey, both included) or a token range (after startToken up
     * to endToken), at most keyRangeCount, each with its columns from start to finish (at most
     * count, reversed if asked).
     */
    public Object getRangeSlices(String columnParent, String start, String finish, boolean reversed, int count,
                                 String startKey, String endKey, String startToken, String endToken, int keyRangeCount) throws InvalidRequestException, UnavailableException, TimedOutException, TException {
        KeyRange range = new KeyRange(keyRangeCount);
        // If only one key bound is given, the other is sent as zero-length bytes.
        if (startKey != null || endKey != null) {
            range.setStart_key(bytes(startKey));
            range.setEnd_key(bytes(endKey));
        }
        if (startToken != null || endToken != null) {
            // A null token bound is replaced, so both token fields are always set together.
            range.setStart_token(startToken == null ? "" : startToken);
            range.setEnd_token(endToken == null ? "" : endToken);
        }
        return toMap(client.get_range_slices(toColumnParent(columnParent), predicate(start, finish, reversed, count), range, consistencyLevel));
    }

    /**
     * Deletes a column, or the whole row when the path names only the column family.
     */
    public void remove(String rowKey, String columnPath) throws InvalidRequestException, UnavailableException, TimedOutException, TException {
        // Milliseconds × 1000 gives microseconds, for example 1,500 ms becomes 1,500,000. Writes
        // carrying a later timestamp survive this delete.
        client.remove(bytes(rowKey), toColumnPath(columnPath), System.currentTimeMillis() * 1000, consistencyLevel);
    }

    /**
     * Deletes a counter column, or all the row's counters when the path names only the column
     * family.
     */
    public void removeCounter(String rowKey, String columnPath) throws InvalidRequestException, UnavailableException, TimedOutException, TException {
        // Counter deletes take no timestamp.
        client.remove_counter(bytes(rowKey), toColumnPath(columnPath), consistencyLevel);
    }

    /**
     * Makes value the keyspace of this connection.
     */
    public void setQueryKeyspace(String value) throws InvalidRequestException, TException {
        client.set_keyspace(value);
        // Stored only after the node accepts it, so connectionId and any later connect use the new
        // keyspace.
        keyspace = value;
    }

    /**
     * Adds a column family to the keyspace; returns the new schema version.
     */
    public String systemAddColumnFamilyFromObject(CfDef cfDefinition)
        throws InvalidRequestException, SchemaDisagreementException, TException {
        return client.system_add_column_family(cfDefinition);
    }

    private static SlicePredicate predicate(String start, String finish, boolean reversed, int count) {
        // count caps the columns returned for each row.
        return new SlicePredicate().setSlice_range(new SliceRange(bytes(start), bytes(finish), reversed, count));
    }

    private static Map<String, Map<String, Object>> toMap(List<KeySlice> slices) {
        // LinkedHashMap keeps rows and columns in the order the node sent them. A repeated row key
        // keeps its first position but takes the later columns.
        Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();
        for (KeySlice slice : slices) {
            Map<String, Object> columns = new LinkedHashMap<String, Object>();
            for (ColumnOrSuperColumn column : slice.getColumns()) {
                if (column.isSetCounter_column()) {
                    columns.put(text(column.getCounter_column().bufferForName()), column.getCounter_column().getValue());
                } else {
                    // Regular values in slices are always decoded as UTF-8. Column serializers
                    // apply only to get.
                    columns.put(text(column.getColumn().bufferForName()), text(column.getColumn().bufferForValue()));
                }
            }
            rows.put(text(slice.bufferForKey()), columns);
        }
        return rows;
    }

    private static ColumnPath toColumnPath(String columnPath) {
        // Splits at the first colon only: "Users:a:b" gives family "Users" and column "a:b".
        String[] parts = columnPath.split(":", 2);
        ColumnPath path = new ColumnPath(parts[0]);
        if (parts.length > 1) {
            path.setColumn(bytes(parts[1]));
        }
        return path;
    }

    private static ColumnParent toColumnParent(String columnParent) {
        return new ColumnParent(columnParent);
    }

    private static Object read(ByteBuffer value, String type) {
        // duplicate() reads without moving the original buffer's position, so the value can be
        // read again.
        ByteBuffer bytes = value.duplicate();
        if ("java.lang.Long".equals(type)) {
            // Long reads 8 big-endian bytes, Integer 4 and Double 8. A shorter value throws
            // BufferUnderflowException.
            return bytes.getLong();
        } else if ("java.lang.Integer".equals(type)) {
            return bytes.getInt();
        } else if ("java.lang.Double".equals(type)) {
            return bytes.getDouble();
        } else if ("java.lang.Boolean".equals(type)) {
            // Any non-zero first byte is true.
            return bytes.get() != 0;
        } else if ("byte[]".equals(type)) {
            byte[] raw = new byte[bytes.remaining()];
            bytes.get(raw);
            return raw;
        }
        // An unknown or null type name falls back to UTF-8 text.
        return text(bytes);
    }

    private static ByteBuffer bytes(String text) {
        // A null string becomes zero-length bytes.
        return ByteBuffer.wrap(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(ByteBuffer bytes) {
        return StandardCharsets.UTF_8.decode(bytes.duplicate()).toString();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getKeyspace() {
        return keyspace;
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public ConsistencyLevel getConsistencyLevel() {
        return consistencyLevel;
    }

    public void setConsistencyLevel(ConsistencyLevel consistencyLevel) {
        this.consistencyLevel = consistencyLevel;
    }
}
