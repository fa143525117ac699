/*
 * Defines the entry type stored in the GigaSpaces space for each key-value pair; the same type
 * also serves as the query template for lookups, takes and counts. The id is the space id, and the
 * app name, queue name, id lookup, value and marshalled value are space properties; fields left
 * null in a template match any value. The value travels as Java-serialized bytes produced in
 * writeExternal and is turned back into an object only when theValue is called with a Mule
 * context. The class is declared with FIFO support for all operations.
 */
package com.garletia.mule.cluster;

import com.gigaspaces.annotation.pojo.FifoSupport;
import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.mule.api.MuleContext;
import org.mule.api.store.ObjectStoreException;
import org.mule.util.SerializationUtils;
import org.mule.util.queue.QueueKey;

@SpaceClass(fifoSupport = FifoSupport.ALL)
class KeyValueTemplate<T extends Serializable> implements Externalizable
{

    /**
     * Serial Id For Serializability
     */
    private static final long serialVersionUID = 2067062389613763537L;

    private Serializable key;

    /**
     * Space id; only setKey and setId fill it, so entries written by store have one while lookup
     * templates leave it null.
     */
    private Serializable id;

    /**
     * Searchable copy of the id (the inner id of a QueueKey), which lookup templates match on
     * because their id stays null.
     */
    private Serializable idLookup;

    private String appName;

    private String queueName;

    private T value;

    /**
     * Serialized form of value. A non-null value clears these bytes, and non-null bytes clear the
     * value.
     */
    private byte[] marshalledValue;

    public KeyValueTemplate(String appName)
    {
        this.appName = appName;
    }

    public KeyValueTemplate(String appName, String queueName)
    {
        this.appName = appName;
        this.queueName = queueName;
    }

    public KeyValueTemplate()
    {
    }

    @Override
    public boolean equals(Object obj)
    {
        // Throws instead of returning false when either key is missing or the other object is not
        // a KeyValueTemplate; equality depends on the key alone.
        if (key == null)
        {
            throw new RuntimeException("Key is missing for object: " + this);
        }
        if (!(obj instanceof KeyValueTemplate<?>)) { throw new RuntimeException(
            "All objects should be of type KeyValueTemplate but this object is of type " + obj.getClass().getName()); }
        Serializable keyToMatch = ((KeyValueTemplate<?>) obj).getKey();
        if (keyToMatch == null) { throw new RuntimeException("Key is missing for object: " + obj); }

        return key.equals(keyToMatch);
    }

    public Serializable getKey()
    {
        return key;
    }

    public void setKey(Serializable key)
    {
        this.key = key;

        if (key instanceof QueueKey)
        {
            QueueKey queueKey = ((QueueKey) key);
            // A QueueKey's inner id becomes both id and idLookup, and its queue name becomes the
            // entry's queue name; a plain key is used whole and clears the queue name.
            this.idLookup = this.id = queueKey.id;
            this.queueName = queueKey.queueName;
        }
        else
        {
            this.id = key;
            this.idLookup = key;
            this.queueName = null;
        }
    }

    public void setKeyForLookup(Serializable key)
    {
        this.key = key;
        // id is cleared so the space does not match on it; matching then rests on idLookup, queue
        // name and app name.
        id = null;
        if (key instanceof QueueKey)
        {
            QueueKey queueKey = ((QueueKey) key);
            this.idLookup = queueKey.id;
            this.queueName = queueKey.queueName;
        }
        else
        {
            this.idLookup = key;
            this.queueName = null;
        }
    }

    @SpaceProperty
    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String storeName)
    {
        this.appName = storeName;
    }

    @SpaceProperty
    public String getQueueName()
    {
        return queueName;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    @SpaceId
    public Serializable getId()
    {
        return id;
    }

    public void setId(Serializable id)
    {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public T theValue(MuleContext context) throws ObjectStoreException
    {
        // Deserializes lazily with the context and caches the object, clearing the bytes so later
        // calls return the same instance. A failure leaves the bytes in place and throws
        // ObjectStoreException.
        if (marshalledValue != null)
        {
            try
            {
                value = (T) SerializationUtils.deserialize(marshalledValue, context);
            }
            catch (Exception e)
            {
                throw new ObjectStoreException(e);
            }
            marshalledValue = null;
        }
        return value;
    }

    @SpaceProperty
    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        this.value = value;
        if (value != null)
        {
            marshalledValue = null;
        }
    }

    @SpaceProperty
    public byte[] getMarshalledValue()
    {
        return marshalledValue;
    }

    public void setMarshalledValue(byte[] marshalledValue)
    {
        this.marshalledValue = marshalledValue;
        if (marshalledValue != null)
        {
            value = null;
        }
    }

    @SpaceProperty
    public Serializable getIdLookup()
    {
        return idLookup;
    }

    public void setIdLookup(Serializable idLookup)
    {
        this.idLookup = idLookup;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(key);
        out.writeObject(id);
        out.writeObject(idLookup);
        out.writeObject(appName);
        out.writeObject(queueName);
        // Serializes the value only when no bytes are cached yet, and keeps the bytes afterwards,
        // so a later write reuses them.
        if (marshalledValue == null && value != null)
        {
            marshalledValue = SerializationUtils.serialize(value);
        }
        out.writeObject(marshalledValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        key = (Serializable) in.readObject();
        id = (Serializable) in.readObject();
        idLookup = (Serializable) in.readObject();
        appName = (String) in.readObject();
        queueName = (String) in.readObject();
        // Only the bytes are restored; value stays unset until theValue deserializes them.
        marshalledValue = (byte[]) (byte[]) in.readObject();
    }

}
