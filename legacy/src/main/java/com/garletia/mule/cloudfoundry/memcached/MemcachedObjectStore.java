/*
 * Object store kept in a memcached server through a spymemcached client using the binary protocol
 * and PLAIN SASL authentication. The setters supply the settings, then open builds the client.
 * Every data method uses that client, so open must come first, and close drops it until the next
 * open. Keys are stored by their toString text.
 */
package com.garletia.mule.cloudfoundry.memcached;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.auth.AuthDescriptor;
import net.spy.memcached.auth.PlainCallbackHandler;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.CoreMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcachedObjectStore<T extends Serializable> implements ListableObjectStore<T> {

    private String userName;
    private String password;
    private String servers;
    private static Logger log = LoggerFactory.getLogger(MemcachedObjectStore.class);
    /**
     * Null until open succeeds, and null again after close.
     */
    private MemcachedClient mc;

    public MemcachedObjectStore() {
    }

    public boolean contains(Serializable key) throws ObjectStoreException {
        // Presence is tested by fetching the full value. Keys are compared by toString, so two
        // keys with equal text refer to the same entry.
        Object o = mc.get(key.toString());
        return o != null;
    }

    public void store(Serializable key, T value) throws ObjectStoreException {
        log.debug("Storing object with key: " + key + " ; value: " + value);
        // An expiration of 0 keeps the entry until it is evicted or deleted. set is asynchronous
        // in spymemcached and its result is not awaited here.
        mc.set(key.toString(), 0, value);
    }

    public T retrieve(Serializable key) throws ObjectStoreException {
        T item = null;
        // Any failure, whether a missing key or a client error, is logged and reported as
        // ObjectDoesNotExistException.
        try {
            item = (T) mc.get(key.toString());
            if (item == null) {
                throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
            }

            log.debug("Retrieved object with key: " + key + " ; value: " + item);
            return item;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
        }
    }

    public T remove(Serializable key) throws ObjectStoreException {
        log.debug("Removing object with key: " + key);
        // The get and the delete are separate calls; a key that is absent on the get makes remove
        // throw before deleting.
        T item = (T) mc.get(key.toString());
        if (item == null) {
            throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
        }
        mc.delete(key.toString());
        return item;
    }

    public boolean isPersistent() {
        return true;
    }

    public void clear() throws ObjectStoreException {
        log.debug("Clearing the cache...");
        // flush empties the whole memcached server, not only entries written through this store.
        mc.flush();
    }

    public void open() throws ObjectStoreException {
        // Opening again while a client exists does nothing, so repeated calls are harmless.
        if (mc == null) {
            try {
                log.debug("Initializing the cache:" + this.getServers());
                // Username and password must be set beforehand. AddrUtil parses servers as space-
                // or comma-separated host:port entries.
                AuthDescriptor ad = new AuthDescriptor(new String[]{"PLAIN"}, new PlainCallbackHandler(getUserName(), getPassword()));
                mc = new MemcachedClient(new ConnectionFactoryBuilder()
                        .setProtocol(ConnectionFactoryBuilder.Protocol.BINARY)
                        .setAuthDescriptor(ad)
                        .build(),
                        AddrUtil.getAddresses(getServers()));
            } catch (IOException ex) {
                throw new ObjectStoreException(ex);
            }
        }
    }

    public void close() throws ObjectStoreException {
        // Shuts down the client, once its queued writes are sent, and drops the reference. The
        // next open() creates a new client.
        if (mc != null) {
            mc.shutdown(mc.getOperationTimeout(), TimeUnit.MILLISECONDS);
        }
        mc = null;
    }

    public List<Serializable> allKeys() throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the servers
     */
    public String getServers() {
        return servers;
    }

    /**
     * @param servers the servers to set
     */
    public void setServers(String servers) {
        this.servers = servers;
    }
}
