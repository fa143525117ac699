// Stand-in for a Cassandra 1.0 node (no Cassandra server can run here): its Thrift service (the real
// Cassandra.Iface and Processor of cassandra-thrift 1.0.12) behind a real Thrift server on 127.0.0.1 (framed
// transport, binary protocol), over an in-memory store of keyspaces, column families, rows, columns and counter
// columns. It does the calls the connector makes (set_keyspace, login, get, get_range_slices, get_indexed_slices,
// remove, remove_counter, system_add_column_family) and the ones that put data and schema in (insert, add,
// system_add_keyspace, describe_keyspace). Rows are kept in key order (keys are their own tokens, as with an
// order-preserving partitioner), columns in byte order of their names. Super columns and the other calls are
// refused with InvalidRequestException.
package cassandra.standin;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cassandra.thrift.AuthenticationRequest;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnDef;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.CounterColumn;
import org.apache.cassandra.thrift.CqlResult;
import org.apache.cassandra.thrift.IndexClause;
import org.apache.cassandra.thrift.IndexExpression;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.Mutation;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;
import org.apache.cassandra.thrift.TokenRange;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;

public class InMemoryCassandraServer implements Closeable {

    /** Byte order of names and keys, unsigned. */
    static final Comparator<ByteBuffer> BYTES = (a, b) -> {
        for (int i = 0; i < Math.min(a.remaining(), b.remaining()); i++) {
            int c = Integer.compare(a.get(a.position() + i) & 0xff, b.get(b.position() + i) & 0xff);
            if (c != 0) return c;
        }
        return Integer.compare(a.remaining(), b.remaining());
    };

    private static final class Cf {
        final CfDef def;
        /**
         * Rows and columns sort by unsigned bytes whatever comparator_type the CfDef names.
         * Cassandra sorts columns by that comparator, so LongType or TimeUUIDType names can come
         * out in another order.
         */
        final TreeMap<ByteBuffer, TreeMap<ByteBuffer, Column>> rows = new TreeMap<>(BYTES);
        final TreeMap<ByteBuffer, TreeMap<ByteBuffer, Long>> counters = new TreeMap<>(BYTES);
        Cf(CfDef def) { this.def = def; }
    }

    private static final class Keyspace {
        final KsDef def;
        final Map<String, Cf> cfs = new ConcurrentHashMap<>();
        Keyspace(KsDef def) { this.def = def; }
    }

    private final Map<String, Keyspace> keyspaces = new ConcurrentHashMap<>();
    private final ServerSocket socket;
    private final TServer server;
    private volatile String schemaVersion = UUID.randomUUID().toString();

    /** Listens on 127.0.0.1:port (0 for any free port) and serves until closed. */
    public InMemoryCassandraServer(int port) throws Exception {
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(socket));
        // One session per connection: the keyspace set on a connection is that connection's.
        args.processorFactory(new TProcessorFactory(null) {
            public TProcessor getProcessor(TTransport transport) { return new Cassandra.Processor(new Session()); }
        });
        args.transportFactory(new TFramedTransport.Factory());
        args.protocolFactory(new TBinaryProtocol.Factory());
        server = new TThreadPoolServer(args);
        Thread thread = new Thread(server::serve, "cassandra-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() { return socket.getLocalPort(); }

    public void close() {
        server.stop();
    }

    private static InvalidRequestException invalid(String why) { return new InvalidRequestException(why); }

    private static String text(ByteBuffer bytes) { return StandardCharsets.UTF_8.decode(bytes.duplicate()).toString(); }

    private static boolean empty(ByteBuffer bytes) { return bytes == null || bytes.remaining() == 0; }

    private static boolean isCounterCf(CfDef def) {
        return def.getDefault_validation_class() != null && def.getDefault_validation_class().endsWith("CounterColumnType");
    }

    /** One client connection's state (its keyspace) over the shared store. */
    private final class Session implements Cassandra.Iface {
        private String keyspace;

        private Keyspace keyspace() throws InvalidRequestException {
            if (keyspace == null) throw invalid("You have not set a keyspace for this session");
            return keyspaces.get(keyspace);
        }

        private Cf cf(String name) throws InvalidRequestException {
            Cf cf = keyspace().cfs.get(name);
            if (cf == null) throw invalid("unconfigured columnfamily " + name);
            return cf;
        }

        private void noSuper(ByteBuffer superColumn) throws InvalidRequestException {
            if (superColumn != null) throw invalid("super columns are not supported");
        }

        public void login(AuthenticationRequest auth_request) {
            // No authenticator is configured: every login is accepted, as by a node allowing all.
        }

        public void set_keyspace(String name) throws InvalidRequestException {
            if (!keyspaces.containsKey(name)) throw invalid("Keyspace '" + name + "' does not exist");
            keyspace = name;
        }

        public ColumnOrSuperColumn get(ByteBuffer key, ColumnPath path, ConsistencyLevel level) throws InvalidRequestException, NotFoundException {
            Cf cf = cf(path.getColumn_family());
            noSuper(path.bufferForSuper_column());
            if (path.bufferForColumn() == null) throw invalid("column parameter is not optional for standard CF " + path.getColumn_family());
            synchronized (cf) {
                if (isCounterCf(cf.def)) {
                    Long value = cf.counters.getOrDefault(key, new TreeMap<>(BYTES)).get(path.bufferForColumn());
                    if (value == null) throw new NotFoundException();
                    return new ColumnOrSuperColumn().setCounter_column(new CounterColumn(path.bufferForColumn(), value));
                }
                Column column = cf.rows.getOrDefault(key, new TreeMap<>(BYTES)).get(path.bufferForColumn());
                if (column == null) throw new NotFoundException();
                return new ColumnOrSuperColumn().setColumn(new Column(column));
            }
        }

        /** The row's columns the predicate selects, in order (or reversed), at most count. */
        private List<ColumnOrSuperColumn> slice(Cf cf, ByteBuffer key, SlicePredicate predicate) {
            boolean counter = isCounterCf(cf.def);
            TreeMap<ByteBuffer, ?> row = counter ? cf.counters.get(key) : cf.rows.get(key);
            List<ColumnOrSuperColumn> result = new ArrayList<>();
            if (row == null) return result;
            List<ByteBuffer> names = new ArrayList<>();
            if (predicate.getColumn_names() != null) {
                // Named columns come back in the order the request lists them, and once for each
                // repeat. Cassandra returns them once each, in comparator order.
                for (ByteBuffer name : predicate.getColumn_names()) if (row.containsKey(name)) names.add(name);
            } else {
                SliceRange range = predicate.getSlice_range();
                NavigableMap<ByteBuffer, ?> view = range.isReversed() ? row.descendingMap() : row;
                ByteBuffer start = range.bufferForStart(), finish = range.bufferForFinish();
                for (ByteBuffer name : view.keySet()) {
                    int fromStart = BYTES.compare(name, start), toFinish = BYTES.compare(name, finish);
                    if (!empty(start) && (range.isReversed() ? fromStart > 0 : fromStart < 0)) continue;
                    if (!empty(finish) && (range.isReversed() ? toFinish < 0 : toFinish > 0)) break;
                    // A negative count never matches, so the whole row comes back. Cassandra
                    // rejects a negative count.
                    if (names.size() == range.getCount()) break;
                    names.add(name);
                }
            }
            for (ByteBuffer name : names) {
                Object value = row.get(name);
                result.add(counter ? new ColumnOrSuperColumn().setCounter_column(new CounterColumn(name, (Long) value))
                                   : new ColumnOrSuperColumn().setColumn(new Column((Column) value)));
            }
            return result;
        }

        public List<KeySlice> get_range_slices(ColumnParent parent, SlicePredicate predicate, KeyRange range, ConsistencyLevel level) throws InvalidRequestException {
            Cf cf = cf(parent.getColumn_family());
            noSuper(parent.bufferForSuper_column());
            if ((range.bufferForStart_key() == null) == (range.getStart_token() == null)) throw invalid("exactly one of {start key, start token} must be specified");
            List<KeySlice> result = new ArrayList<>();
            synchronized (cf) {
                TreeMap<ByteBuffer, ?> rows = isCounterCf(cf.def) ? cf.counters : cf.rows;
                for (ByteBuffer key : rows.keySet()) {
                    if (result.size() == range.getCount()) break;
                    if (range.bufferForStart_key() != null) {
                        // Keys: start and end both inclusive; an empty key leaves that end open.
                        if (!empty(range.bufferForStart_key()) && BYTES.compare(key, range.bufferForStart_key()) < 0) continue;
                        if (!empty(range.bufferForEnd_key()) && BYTES.compare(key, range.bufferForEnd_key()) > 0) break;
                    } else {
                        // Tokens (a key is its own token): start exclusive, end inclusive; empty is open.
                        String token = text(key);
                        if (!range.getStart_token().isEmpty() && token.compareTo(range.getStart_token()) <= 0) continue;
                        if (range.getEnd_token() != null && !range.getEnd_token().isEmpty() && token.compareTo(range.getEnd_token()) > 0) break;
                    }
                    result.add(new KeySlice(key, slice(cf, key, predicate)));
                }
            }
            return result;
        }

        public List<KeySlice> get_indexed_slices(ColumnParent parent, IndexClause clause, SlicePredicate predicate, ConsistencyLevel level) throws InvalidRequestException {
            Cf cf = cf(parent.getColumn_family());
            noSuper(parent.bufferForSuper_column());
            boolean indexedEq = false;
            for (IndexExpression expression : clause.getExpressions()) {
                if (expression.getOp() != org.apache.cassandra.thrift.IndexOperator.EQ || cf.def.getColumn_metadata() == null) continue;
                for (ColumnDef def : cf.def.getColumn_metadata()) {
                    if (def.getIndex_type() != null && BYTES.compare(def.bufferForName(), expression.bufferForColumn_name()) == 0) indexedEq = true;
                }
            }
            if (!indexedEq) throw invalid("No indexed columns present in index clause with operator EQ");
            List<KeySlice> result = new ArrayList<>();
            synchronized (cf) {
                for (Map.Entry<ByteBuffer, TreeMap<ByteBuffer, Column>> row : cf.rows.entrySet()) {
                    if (result.size() == clause.getCount()) break;
                    if (!empty(clause.bufferForStart_key()) && BYTES.compare(row.getKey(), clause.bufferForStart_key()) < 0) continue;
                    if (matches(row.getValue(), clause.getExpressions())) result.add(new KeySlice(row.getKey(), slice(cf, row.getKey(), predicate)));
                }
            }
            return result;
        }

        private boolean matches(TreeMap<ByteBuffer, Column> row, List<IndexExpression> expressions) {
            for (IndexExpression expression : expressions) {
                Column column = row.get(expression.bufferForColumn_name());
                if (column == null) return false;
                // Values compare as unsigned bytes, not by the column's validation_class as in
                // Cassandra. So negative LongType values sort above positive ones here.
                int c = BYTES.compare(column.bufferForValue(), expression.bufferForValue());
                switch (expression.getOp()) {
                    case EQ: if (c != 0) return false; break;
                    case GT: if (c <= 0) return false; break;
                    case GTE: if (c < 0) return false; break;
                    case LT: if (c >= 0) return false; break;
                    case LTE: if (c > 0) return false; break;
                    default: return false;
                }
            }
            return true;
        }

        public void insert(ByteBuffer key, ColumnParent parent, Column column, ConsistencyLevel level) throws InvalidRequestException {
            Cf cf = cf(parent.getColumn_family());
            noSuper(parent.bufferForSuper_column());
            if (isCounterCf(cf.def)) throw invalid("invalid operation for commutative columnfamily " + parent.getColumn_family());
            synchronized (cf) {
                TreeMap<ByteBuffer, Column> row = cf.rows.computeIfAbsent(copy(key), k -> new TreeMap<>(BYTES));
                Column old = row.get(column.bufferForName());
                // On equal timestamps the later write wins here, while Cassandra keeps the greater
                // value. A ttl is stored but never expires.
                if (old == null || old.getTimestamp() <= column.getTimestamp()) row.put(copy(column.bufferForName()), new Column(column));
            }
        }

        public void add(ByteBuffer key, ColumnParent parent, CounterColumn column, ConsistencyLevel level) throws InvalidRequestException {
            Cf cf = cf(parent.getColumn_family());
            noSuper(parent.bufferForSuper_column());
            if (!isCounterCf(cf.def)) throw invalid("invalid operation for non commutative columnfamily " + parent.getColumn_family());
            synchronized (cf) {
                cf.counters.computeIfAbsent(copy(key), k -> new TreeMap<>(BYTES)).merge(copy(column.bufferForName()), column.getValue(), Long::sum);
            }
        }

        public void remove(ByteBuffer key, ColumnPath path, long timestamp, ConsistencyLevel level) throws InvalidRequestException {
            Cf cf = cf(path.getColumn_family());
            noSuper(path.bufferForSuper_column());
            if (isCounterCf(cf.def)) throw invalid("invalid operation for commutative columnfamily " + path.getColumn_family());
            synchronized (cf) {
                TreeMap<ByteBuffer, Column> row = cf.rows.get(key);
                if (row == null) return;
                // A column written after the deletion's timestamp stays.
                row.values().removeIf(c -> c.getTimestamp() <= timestamp && (path.bufferForColumn() == null || BYTES.compare(c.bufferForName(), path.bufferForColumn()) == 0));
                if (row.isEmpty()) cf.rows.remove(key);
            }
        }

        public void remove_counter(ByteBuffer key, ColumnPath path, ConsistencyLevel level) throws InvalidRequestException {
            Cf cf = cf(path.getColumn_family());
            noSuper(path.bufferForSuper_column());
            if (!isCounterCf(cf.def)) throw invalid("invalid operation for non commutative columnfamily " + path.getColumn_family());
            synchronized (cf) {
                TreeMap<ByteBuffer, Long> row = cf.counters.get(key);
                if (row == null) return;
                if (path.bufferForColumn() == null) row.clear(); else row.remove(path.bufferForColumn());
                if (row.isEmpty()) cf.counters.remove(key);
            }
        }

        public String system_add_column_family(CfDef def) throws InvalidRequestException {
            Keyspace ks = keyspace();
            if (!keyspace.equals(def.getKeyspace())) throw invalid("CfDef (" + def.getName() + ") had a keyspace definition that did not match KsDef");
            synchronized (ks) {
                if (ks.cfs.containsKey(def.getName())) throw invalid(def.getName() + " already exists in keyspace " + keyspace);
                ks.cfs.put(def.getName(), new Cf(new CfDef(def)));
                ks.def.addToCf_defs(new CfDef(def));
            }
            return schemaVersion = UUID.randomUUID().toString();
        }

        public String system_add_keyspace(KsDef def) throws InvalidRequestException {
            if (keyspaces.containsKey(def.getName())) throw invalid("Keyspace already exists.");
            Keyspace ks = new Keyspace(new KsDef(def).setCf_defs(new ArrayList<>()));
            for (CfDef cf : def.getCf_defs()) {
                ks.cfs.put(cf.getName(), new Cf(new CfDef(cf)));
                ks.def.addToCf_defs(new CfDef(cf));
            }
            keyspaces.put(def.getName(), ks);
            return schemaVersion = UUID.randomUUID().toString();
        }

        public KsDef describe_keyspace(String name) throws NotFoundException {
            Keyspace ks = keyspaces.get(name);
            if (ks == null) throw new NotFoundException();
            synchronized (ks) { return new KsDef(ks.def); }
        }

        private ByteBuffer copy(ByteBuffer bytes) {
            ByteBuffer copy = ByteBuffer.allocate(bytes.remaining());
            copy.put(bytes.duplicate()).flip();
            return copy;
        }

        // Calls the connector does not make.
        public List<ColumnOrSuperColumn> get_slice(ByteBuffer key, ColumnParent parent, SlicePredicate predicate, ConsistencyLevel level) throws InvalidRequestException { throw unsupported("get_slice"); }
        public int get_count(ByteBuffer key, ColumnParent parent, SlicePredicate predicate, ConsistencyLevel level) throws InvalidRequestException { throw unsupported("get_count"); }
        public Map<ByteBuffer, List<ColumnOrSuperColumn>> multiget_slice(List<ByteBuffer> keys, ColumnParent parent, SlicePredicate predicate, ConsistencyLevel level) throws InvalidRequestException { throw unsupported("multiget_slice"); }
        public Map<ByteBuffer, Integer> multiget_count(List<ByteBuffer> keys, ColumnParent parent, SlicePredicate predicate, ConsistencyLevel level) throws InvalidRequestException { throw unsupported("multiget_count"); }
        public void batch_mutate(Map<ByteBuffer, Map<String, List<Mutation>>> mutations, ConsistencyLevel level) throws InvalidRequestException { throw unsupported("batch_mutate"); }
        public void truncate(String cfname) throws InvalidRequestException { throw unsupported("truncate"); }
        public Map<String, List<String>> describe_schema_versions() throws InvalidRequestException { throw unsupported("describe_schema_versions"); }
        public List<KsDef> describe_keyspaces() throws InvalidRequestException { throw unsupported("describe_keyspaces"); }
        public String describe_version() { throw new UnsupportedOperationException("describe_version is not supported by this stand-in"); }
        public String describe_cluster_name() { throw new UnsupportedOperationException("describe_cluster_name is not supported by this stand-in"); }
        public List<TokenRange> describe_ring(String keyspace) throws InvalidRequestException { throw unsupported("describe_ring"); }
        public String describe_partitioner() { throw new UnsupportedOperationException("describe_partitioner is not supported by this stand-in"); }
        public String describe_snitch() { throw new UnsupportedOperationException("describe_snitch is not supported by this stand-in"); }
        public List<String> describe_splits(String cfName, String start, String end, int keysPerSplit) throws InvalidRequestException { throw unsupported("describe_splits"); }
        public String system_drop_column_family(String name) throws InvalidRequestException { throw unsupported("system_drop_column_family"); }
        public String system_drop_keyspace(String name) throws InvalidRequestException { throw unsupported("system_drop_keyspace"); }
        public String system_update_keyspace(KsDef def) throws InvalidRequestException { throw unsupported("system_update_keyspace"); }
        public String system_update_column_family(CfDef def) throws InvalidRequestException { throw unsupported("system_update_column_family"); }
        public CqlResult execute_cql_query(ByteBuffer query, Compression compression) throws InvalidRequestException { throw unsupported("execute_cql_query"); }

        private InvalidRequestException unsupported(String call) { return invalid(call + " is not supported by this stand-in"); }
    }
}
