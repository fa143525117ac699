/*
 * Stores Serializable values in Redis under keys built from each key's toString(), for use as a
 * Mule object store. open() must run first to build the Jedis connection pool, and setMuleContext
 * must supply the context whose object serializer turns values into bytes and back. Each operation
 * borrows one connection from the pool and returns it in a finally block, so it is released
 * whether the call succeeds or fails. close() destroys the pool, and a later open() builds a new
 * one.
 */
package com.garletia.mule.cloudfoundry.redis;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.CoreMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.SafeEncoder;

public class RedisObjectStore<T extends Serializable> implements
        ListableObjectStore<T>, MuleContextAware {

    private int port;
    private String password;
    private String hostname;
    /**
     * Timeout handed to the JedisPool constructor in open(), in milliseconds, so 60 seconds unless
     * set.
     */
    private int connectionTimeout = 60000;

    private static Logger log = LoggerFactory.getLogger(RedisObjectStore.class);

    /**
     * Null until open() creates it and reset to null by close(); protected so subclasses can
     * borrow connections from the same pool.
     */
    protected JedisPool jedisPool;
    private MuleContext context;


    @Override
    public boolean contains(Serializable key) throws ObjectStoreException {
        Jedis jedis = null;
        boolean containsKey = false;
        try {
            jedis = jedisPool.getResource();
            // Keys are matched by their toString() text encoded as UTF-8, so an Integer 5 and the
            // String "5" address the same Redis entry.
            byte[] keyAsBytes = SafeEncoder.encode(key.toString());
            containsKey = jedis.exists(keyAsBytes);
        } catch (Exception e) {
            // Pool, connection and Redis errors are all wrapped as ObjectStoreException, including
            // the NullPointerException raised when the pool has not been opened.
            throw new ObjectStoreException(e);
        } finally {
            if (jedis != null) {
                // Closing a pooled Jedis hands the connection back to the pool rather than ending
                // it.
                jedis.close();
            }
        }
        return containsKey;
    }

    @Override
    public void store(Serializable key, T value) throws ObjectStoreException {

        log.debug( "Storing object with key: " + key + " ; value: " + value );

        Jedis jedis = null;

        try {

            jedis = jedisPool.getResource();
            byte[] keyAsBytes = SafeEncoder.encode(key.toString());
            // Needs setMuleContext to have run; these serializer bytes are what retrieve later
            // passes back to deserialize.
            byte[] valueAsBytes = context.getObjectSerializer().serialize(value);

            // SET replaces any value already held under the key.
            jedis.set(keyAsBytes, valueAsBytes);

        } catch(Exception e) {

            throw new ObjectStoreException(e);
        } finally {

            if (jedis != null) {
                jedis.close();
            }
        }
    }

    @Override
    public T retrieve(Serializable key) throws ObjectStoreException {

        T item = null;
        Jedis jedis = null;

        try {

            jedis = jedisPool.getResource();
            byte[] keyAsBytes = SafeEncoder.encode(key.toString());
            byte[] valueAsBytes = jedis.get(keyAsBytes);

            // Unchecked cast, so a stored object of another type only fails where the caller uses
            // it.
            item = (T) context.getObjectSerializer().deserialize(valueAsBytes);

            log.debug( "Retrieved object with key: " + key + " ; value: " + item );

        } catch (Exception e) {

            log.error(e.getMessage());
            // Any failure while fetching or deserializing, not only a missing key, is reported as
            // not found; the original cause survives only in the log message.
            throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));

        } finally {

            if (jedis != null) {
                jedis.close();
            }
        }

        return item;
    }

    @Override
    public T remove(Serializable key) throws ObjectStoreException {

        log.debug( "Removing object with key: " + key );

        T item = null;
        Jedis jedis = null;

        try {

            jedis = jedisPool.getResource();
            byte[] keyAsBytes = SafeEncoder.encode(key.toString());
            byte[] valueAsBytes = jedis.get(keyAsBytes);

            // The value is read and deserialized before deletion, so if either step throws, the
            // key stays in Redis.
            item = (T) context.getObjectSerializer().deserialize(valueAsBytes);

            log.debug( "Retrieved object with key: " + key + " ; value: " + item );

            jedis.del(keyAsBytes);

        } catch (Exception e) {

            log.error(e.getMessage());
            throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));

        } finally {

            if (jedis != null) {
                jedis.close();
            }
        }

        return item;
    }

    /**
     * Indicates whether this object store is configured to be persistent
     *
     * @return {@code true} if it is persistent, otherwise {@code false}
     */
    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Removes all of the elements from this {@link org.mule.api.store.ListableObjectStore}. The
     * {@link org.mule.api.store.ListableObjectStore} will be empty after this call returns.
     *
     * @throws org.mule.api.store.ObjectStoreException is unable to delete the elements
     */
    @Override
    public void clear() throws ObjectStoreException {

        log.debug("Clearing the cache...");

        Jedis jedis = null;

        try {

            jedis = jedisPool.getResource();
            // flushDB empties only the database this connection uses, leaving other databases on
            // the Redis server untouched.
            jedis.flushDB();

        }  finally {

            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * Opens the ObjectStore
     *
     * @throws org.mule.api.store.ObjectStoreException if it fails to open the resources
     */
    @Override
    public void open() throws ObjectStoreException {

        // Repeated open() calls keep the existing pool instead of building another.
        if(jedisPool == null) {

            try {

                log.debug("Initializing the cache:" + getHostname());
                JedisPoolConfig poolConfig = new JedisPoolConfig();
                // Default pool settings; host, port, timeout and password come from the setters,
                // and port is 0 unless set.
                jedisPool = new JedisPool(poolConfig, getHostname(), getPort(), getConnectionTimeout(), getPassword());

            } catch(Exception ex) {
                throw new ObjectStoreException(ex);
            }
        }
    }

    /**
     * Closes the ObjectStore
     *
     * @throws org.mule.api.store.ObjectStoreException if it fails to close the resources
     */
    @Override
    public void close() throws ObjectStoreException {

        if(jedisPool != null) {

            try {

                jedisPool.destroy();
                // Clearing the reference lets a later open() create a fresh pool.
                jedisPool = null;

            } catch(Exception ex) {
                throw new ObjectStoreException(ex);
            }
        }
    }

    @Override
    public List<Serializable> allKeys() throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        this.context = context;
    }
}
