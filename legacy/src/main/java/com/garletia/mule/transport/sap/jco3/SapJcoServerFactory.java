/*
 * Builds a configured SapJcoServer from a Mule endpoint. create reads the server type and RFC
 * type, creates the JCo client and picks the RFC or IDoc server subclass. It then calls initialise
 * with three inputs built here: endpoint properties holding the function name, layered JCo server
 * properties, and TID or unit ID handlers. Those handlers exist only for asynchronous or bgRFC RFC
 * types. The operation timeout, converted from seconds to milliseconds, is set after initialise
 * returns.
 */
package com.garletia.mule.transport.sap.jco3;

import com.google.common.base.Preconditions;
import com.garletia.mule.transport.sap.SapConnector;
import com.garletia.mule.transport.sap.SapConstants;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.store.DefaultInMemoryIdStore;
import com.garletia.mule.transport.sap.store.IdStore;

import java.util.Map;
import java.util.Properties;

import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoServerFactory extends SapJcoFactory
{

    private static final Logger logger = LoggerFactory.getLogger(SapJcoServerFactory.class);

    public static SapJcoServer create(ImmutableEndpoint endpoint, SapJcoServerHandler handler)
        throws Exception
    {
        // Unsupported types are only rejected in createSapJcoServerInstance, after the JCo client
        // has already been created.
        SapType type = SapType.fromString(getTypePropertyOrParameter(endpoint));
        SapType rfcType = SapType.fromString(getPropertyOrParameter(endpoint, "rfcType"));

        SapJcoClient client = SapJcoClientFactory.create(endpoint);
        SapJcoServer server = createSapJcoServerInstance(type);

        // Arguments are evaluated left to right, so the server properties are built before either
        // handler reads and removes the tIdStore property, and the TID handler is created before
        // the unit ID handler.
        server.initialise(client, createEndpointProperties(endpoint),
            createServerProperties(endpoint, client.getName(), type), handler,
            createServerTIdHandler(endpoint), createServerUnitIdHandler(endpoint), type, rfcType);

        // set operation time out.
        server.setOperationTimeout(getOperationTimeout(endpoint));

        return server;
    }

    /**
     * Parses the operationTimeout property as seconds and returns milliseconds: 30 gives 30000,
     * while a missing or non-numeric value gives 0.
     */
    private static long getOperationTimeout(ImmutableEndpoint endpoint)
    {
        Object value = endpoint.getProperty("operationTimeout");
        if (value != null)
        {
            long timeout = 0;
            try
            {
                timeout = Long.parseLong(String.valueOf(value));
                // Values are in seconds but the code expects milliseconds
                logger.info("JCO server operation timeout ({}) is {} secs.", "operationTimeout",
                    timeout);
                // Multiplying by 1000 converts seconds to the milliseconds that Object.wait takes.
                return (timeout * 1000);
            }
            catch (NumberFormatException ex)
            {
                logger.debug(
                    "Invalid value {} for endpoint property {}. Default value 0 will be used.", value,
                    "operationTimeout");
            }
        }
        else
        {
            logger.debug("No value present for endpoint property {}. Default value 0 will be used.",
                "operationTimeout");
        }
        return 0;
    }

    private static SapJcoServerUnitIDHandler createServerUnitIdHandler(ImmutableEndpoint endpoint)
    {
        // Only bgRFC endpoints get a unit ID handler; for other RFC types null is passed to
        // initialise.
        SapType rfcType = SapType.fromString(getPropertyOrParameter(endpoint, "rfcType"));

        if (rfcType.isBGRFC())
        {
            IdStore<String> unitIdStore;

            // remove the idStore property from the list to avoid adding them as extended properties.
            if (endpoint.getProperty("tIdStore") != null)
            {
                // The configured value must implement IdStore, otherwise this cast throws
                // ClassCastException; without one, a new in-memory store is used.
                unitIdStore = (IdStore<String>) endpoint.getProperty("tIdStore");
                endpoint.getProperties().remove("tIdStore");
            }
            else
            {
                unitIdStore = new DefaultInMemoryIdStore<String>();
            }
            return new SapJcoServerUnitIDHandler(unitIdStore);
        }
        else
        {
            return null;
        }
    }

    private static SapJcoServerTIdHandler createServerTIdHandler(ImmutableEndpoint endpoint)
    {
        SapType rfcType = SapType.fromString(getPropertyOrParameter(endpoint, "rfcType"));

        // Only asynchronous RFC types get a TID handler, built over the configured tIdStore or a
        // new in-memory store; otherwise null is returned.
        if (rfcType.isAsynchronous())
        {
            IdStore<String> tidStore;

            // remove the idStore property from the list to avoid adding them as extended properties.
            if (endpoint.getProperty("tIdStore") != null)
            {
                tidStore = (IdStore<String>) endpoint.getProperty("tIdStore");
                endpoint.getProperties().remove("tIdStore");
            }
            else
            {
                tidStore = new DefaultInMemoryIdStore<String>();
            }
            return new SapJcoServerTIdHandler(tidStore);
        }
        else
        {
            return null;
        }

    }

    /**
     * Carries only functionName, read through getPropertyOrParameter, to initialise.
     */
    private static Properties createEndpointProperties(ImmutableEndpoint endpoint)
    {
        Properties props = new Properties();

        addStringProperty(props, "functionName", getPropertyOrParameter(endpoint, "functionName"));

        return props;
    }

    private static Properties createServerProperties(ImmutableEndpoint endpoint,
                                                     String destinationName,
                                                     SapType type)
    {
        // Layers are applied in this order: defaults, connector trace flags, URI parameters,
        // endpoint properties, and last the repository destination, set to the client's name.
        Properties serverProperties = new Properties();

        addOrReplaceDefaultProperties(serverProperties);
        addOrReplaceConnectorProperties(serverProperties, (SapConnector) endpoint.getConnector());
        addOrReplaceAddressProperties(serverProperties, endpoint);
        addOrReplaceEndpointProperties(serverProperties, endpoint);

        // Add our client name
        addStringProperty(serverProperties, "jco.server.repository_destination", destinationName);

        logger.debug("JCO server connection properties for [{}]: {}", endpoint.getName(),
            serverProperties);

        return serverProperties;
    }

    private static void addOrReplaceAddressProperties(Properties props, ImmutableEndpoint endpoint)
    {
        EndpointURI uri = endpoint.getEndpointURI();
        // A missing URI or parameter set leaves the properties untouched.
        if (uri != null)
        {
            Properties params = uri.getParams();
            if (params != null)
            {

                // Add basics
                addStringProperty(props, "jco.server.gwhost", params.getProperty("jcoGwHost"));
                addStringProperty(props, "jco.server.gwserv",
                    params.getProperty("jcoGwService"));
                addStringProperty(props, "jco.server.progid",
                    params.getProperty("jcoProgramId"));
                addStringProperty(props, "jco.server.connection_count",
                    params.getProperty("jcoConnectionCount"));
                addObjectPropertyAsBooleanString(props, "jco.server.trace",
                    params.getProperty("jcoTrace"));

                // And finally add the rest without clobbering
                for (String key : params.stringPropertyNames())
                {
                    // Remaining parameters, including the raw names read above, are copied under
                    // their own names only where the key is still absent, so nothing set earlier
                    // is overwritten.
                    if (!props.containsKey(key))
                    {
                        props.setProperty(key, params.getProperty(key));
                    }
                }
            }
        }
    }

    /**
     * Add defaults to the given properties.
     * 
     * @param props the destination properties
     */
    private static void addOrReplaceDefaultProperties(Properties props)
    {
        // Seeds the connection count with the server default from SapConstants before any
        // endpoint-specific layer runs.
        addObjectPropertyAsString(props, "jco.server.connection_count",
            SapConstants.getServerDefaultValue("jcoConnectionCount"));
    }

    private static void addOrReplaceEndpointProperties(Properties props, ImmutableEndpoint endpoint)
    {
        // The jcoServerExtendedProperties map, if present, is copied key by key first, so the
        // named endpoint properties below are applied after any extended entry with the same key.
        Map<String, Object> extProps = (Map<String, Object>) endpoint.getProperty("jcoServerExtendedProperties");
        if (extProps != null)
        {
            for (String key : extProps.keySet())
            {
                addObjectPropertyAsString(props, key, extProps.get(key));
            }
        }

        addObjectPropertyAsString(props, "jco.server.gwhost", endpoint.getProperty("jcoGwHost"));
        addObjectPropertyAsString(props, "jco.server.gwserv",
            endpoint.getProperty("jcoGwService"));
        addObjectPropertyAsString(props, "jco.server.progid",
            endpoint.getProperty("jcoProgramId"));
        addObjectPropertyAsString(props, "jco.server.connection_count",
            endpoint.getProperty("jcoConnectionCount"));
    }

    private static void addOrReplaceConnectorProperties(Properties props, SapConnector sapConnector)
    {

        // jcoTraceToLog is stored under its own name rather than a jco.server key.
        addBooleanProperty(props, "jco.server.trace", sapConnector.isJcoTrace());

        addBooleanProperty(props, "jcoTraceToLog", sapConnector.isJcoTraceToLog());
    }

    private static SapJcoServer createSapJcoServerInstance(SapType type)
    {
        // A null type throws NullPointerException here; a non-null type that is neither function
        // nor IDoc throws IllegalArgumentException below.
        Preconditions.checkNotNull(type, "Invalid server type null");

        if (type.isFunction())
        {
            return new SapJcoRfcServer();
        }
        else if (type.isIDoc())
        {
            return new SapJcoIDocServer();
        }
        else
        {
            throw new IllegalArgumentException(String.format("Invalid server type %s", type));
        }

    }

}
