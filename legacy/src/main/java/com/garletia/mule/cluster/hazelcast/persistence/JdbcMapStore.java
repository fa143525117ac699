package com.garletia.mule.cluster.hazelcast.persistence;

import com.garletia.mule.cluster.hazelcast.persistence.query.DatabaseStoreQueryBuilderStrategy;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MapLoaderLifecycleSupport;
import com.hazelcast.core.MapStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.mule.api.serialization.ObjectSerializer;

/**
 * Keeps one Hazelcast map in a database table named after the map (normalized), with the key as
 * text and the value serialized, through the dialect's queries. The table is created when it does
 * not exist.
 */
public class JdbcMapStore implements MapStore<Object, Object>, MapLoaderLifecycleSupport
{
    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final DatabaseStoreQueryBuilderStrategy queries;
    private final ObjectSerializer serializer;
    /**
     * Maps a key's text back to the original key object. It only knows keys stored by this
     * instance, and keys with equal text overwrite each other.
     */
    private final Map<String, Object> keys = new HashMap<>();
    /**
     * Set in init; every query method needs it set first.
     */
    private String tableName;

    public JdbcMapStore(String jdbcUrl, String username, String password, DatabaseStoreQueryBuilderStrategy queries, ObjectSerializer serializer)
    {
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.queries = queries;
        this.serializer = serializer;
    }

    @Override
    public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName)
    {
        // Map names that differ only in hyphens, dots or case share one table.
        tableName = MapNameNormalizer.normalize(mapName);
        try (Connection connection = connection())
        {
            if (!tableExists(connection))
            {
                try (PreparedStatement create = connection.prepareStatement(queries.getCreateTableQuery(tableName)))
                {
                    create.execute();
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not prepare table " + tableName, e);
        }
    }

    private boolean tableExists(Connection connection) throws SQLException
    {
        String query;
        try
        {
            // A dialect without an exists query throws UnsupportedOperationException, and the
            // check falls back to JDBC metadata.
            query = queries.getTableExistsQuery(tableName);
        }
        catch (UnsupportedOperationException e)
        {
            // Null catalog and schema patterns list tables of every schema, so a same-named table
            // elsewhere counts as existing.
            try (ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[] {"TABLE"}))
            {
                while (tables.next())
                {
                    // Ignoring case allows for databases that fold unquoted identifiers to upper
                    // or lower case.
                    if (tableName.equalsIgnoreCase(tables.getString("TABLE_NAME")))
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        try (PreparedStatement exists = connection.prepareStatement(query); ResultSet result = exists.executeQuery())
        {
            // Any row at all means the table exists.
            return result.next();
        }
    }

    @Override
    public void destroy()
    {
    }

    private Connection connection() throws SQLException
    {
        // Each operation opens its own connection and closes it when done.
        return DriverManager.getConnection(jdbcUrl, username, password);
    }

    private String keyAsString(Object key)
    {
        // A null key becomes the text "null".
        String text = String.valueOf(key);
        synchronized (keys)
        {
            keys.put(text, key);
        }
        return text;
    }

    private void forgetKey(Object key)
    {
        synchronized (keys)
        {
            keys.remove(String.valueOf(key));
        }
    }

    private Object keyOf(String text)
    {
        synchronized (keys)
        {
            Object key = keys.get(text);
            // Text not seen by this instance, such as rows from another member or from before a
            // restart, comes back as a String.
            return key != null ? key : text;
        }
    }

    @Override
    public void store(Object key, Object value)
    {
        // The key is recorded before the database write, so it stays recorded even if the write
        // fails.
        String textKey = keyAsString(key);
        try (Connection connection = connection())
        {
            // Delete then insert replaces any existing row. Under JDBC's default auto-commit, a
            // failed insert leaves the row already deleted.
            try (PreparedStatement delete = connection.prepareStatement(queries.getDeleteQuery(tableName)))
            {
                delete.setString(1, textKey);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(queries.getStoreQuery(tableName)))
            {
                insert.setString(1, textKey);
                // The store query must take the key text as parameter 1 and the bytes as parameter
                // 2.
                insert.setBytes(2, serializer.serialize(value));
                insert.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not store key " + textKey + " in " + tableName, e);
        }
    }

    @Override
    public void storeAll(Map<Object, Object> map)
    {
        for (Map.Entry<Object, Object> entry : map.entrySet())
        {
            // Each entry uses its own connection; a failure stops the loop with earlier entries
            // already written.
            store(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void delete(Object key)
    {
        try (Connection connection = connection(); PreparedStatement delete = connection.prepareStatement(queries.getDeleteQuery(tableName)))
        {
            delete.setString(1, String.valueOf(key));
            delete.executeUpdate();
            // The key is forgotten only after the delete succeeded.
            forgetKey(key);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not delete key " + key + " from " + tableName, e);
        }
    }

    @Override
    public void deleteAll(Collection<Object> keysToDelete)
    {
        // Returning early means the dialect is never asked for a delete with zero placeholders.
        if (keysToDelete.isEmpty())
        {
            return;
        }
        // The query has one placeholder per key, e.g. 3 keys bind parameters 1 to 3 in iteration
        // order.
        try (Connection connection = connection(); PreparedStatement delete = connection.prepareStatement(queries.getDeleteAllQuery(tableName, keysToDelete.size())))
        {
            int index = 1;
            for (Object key : keysToDelete)
            {
                delete.setString(index++, String.valueOf(key));
            }
            delete.executeUpdate();
            for (Object key : keysToDelete)
            {
                forgetKey(key);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not delete keys from " + tableName, e);
        }
    }

    @Override
    public Object load(Object key)
    {
        try (Connection connection = connection(); PreparedStatement load = connection.prepareStatement(queries.getLoadQuery(tableName)))
        {
            load.setString(1, String.valueOf(key));
            try (ResultSet result = load.executeQuery())
            {
                // The load query must return the data in column 2.
                return result.next() ? serializer.deserialize(result.getBytes(2)) : null;
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not load key " + key + " from " + tableName, e);
        }
    }

    @Override
    public Map<Object, Object> loadAll(Collection<Object> keysToLoad)
    {
        Map<Object, Object> result = new HashMap<>();
        for (Object key : keysToLoad)
        {
            // One query per key; keys without a row are left out of the result rather than mapped
            // to null.
            Object value = load(key);
            if (value != null)
            {
                result.put(key, value);
            }
        }
        return result;
    }

    @Override
    public Iterable<Object> loadAllKeys()
    {
        Set<Object> result = new HashSet<>();
        try (Connection connection = connection();
             PreparedStatement loadAll = connection.prepareStatement(queries.getLoadAllQuery(tableName));
             ResultSet rows = loadAll.executeQuery())
        {
            List<String> textKeys = new ArrayList<>();
            while (rows.next())
            {
                // Column 1 of the load-all query holds the key text.
                textKeys.add(rows.getString(1));
            }
            for (String textKey : textKeys)
            {
                // Equal keys collapse in the Set, so each key appears once.
                result.add(keyOf(textKey));
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not load keys from " + tableName, e);
        }
        return result;
    }
}
