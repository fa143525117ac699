/*
 * Turns a MuleMessage into a MessageSnapshot by wrapping the payload, and every property in the
 * invocation, session, inbound and outbound scopes, in an IObjectFactory. Readers and input
 * streams are read fully into byte buffers, so the message's own value is then replaced with a
 * fresh copy built from the factory, leaving a readable value for later processing. Any other
 * value is serialized to XML by XStreamObjectFactory and left on the message unchanged.
 */
package com.garletia.mule.debugger.commons;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

public class MessageSnapshotFactory
{
    public static MessageSnapshot create(MuleMessage message, String appName, String path)
    {
        IObjectFactory payloadObjectFactory;
        Object payload = message.getPayload();

        // Anything that is neither a Reader nor an InputStream, null included, goes to the XStream
        // branch.
        if (payload instanceof Reader)
        {
            payloadObjectFactory = new ReaderObjectFactory((Reader) payload);
            message.setPayload(payloadObjectFactory.createObject());
        }
        else if (payload instanceof InputStream)
        {
            payloadObjectFactory = new InputStreamObjectFactory((InputStream) payload);
            message.setPayload(payloadObjectFactory.createObject());
        }
        else
        {
            // The payload is not set back here, because turning it into XML does not consume it.
            payloadObjectFactory = new XStreamObjectFactory(payload);
        }

        return new MessageSnapshot(
                payloadObjectFactory,
                createPropertyObjectFactory(message, PropertyScope.INVOCATION),
                createPropertyObjectFactory(message, PropertyScope.SESSION),
                createPropertyObjectFactory(message, PropertyScope.INBOUND),
                createPropertyObjectFactory(message, PropertyScope.OUTBOUND),
                appName,
                path);
    }

    /**
     * Builds one map factory per scope, applying to each property the same three-way choice made
     * for the payload.
     */
    private static MapObjectFactory createPropertyObjectFactory(MuleMessage message, PropertyScope propertyScope)
    {
        Set<String> propertyNames = message.getPropertyNames(propertyScope);
        Map<String, IObjectFactory> properties = new HashMap();
        for (String propertyName : propertyNames)
        {
            Object property = message.getProperty(propertyName, propertyScope);

            IObjectFactory propertyObjectFactory;
            if (property instanceof Reader)
            {
                propertyObjectFactory = new ReaderObjectFactory((Reader) property);
                // Writes the copy back under the same name and scope, because building the factory
                // read the original reader to its end.
                message.setProperty(propertyName, propertyObjectFactory.createObject(), propertyScope);
            }
            else if (property instanceof InputStream)
            {
                propertyObjectFactory = new InputStreamObjectFactory((InputStream) property);
                message.setProperty(propertyName, propertyObjectFactory.createObject(), propertyScope);
            }
            else
            {
                propertyObjectFactory = new XStreamObjectFactory(property);
            }
            properties.put(propertyName, propertyObjectFactory);
        }
        return new MapObjectFactory(properties);
    }
}
