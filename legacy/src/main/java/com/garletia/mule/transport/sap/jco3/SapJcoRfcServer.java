/*
 * Runs a JCo RFC server for the transport. initialise stores the server properties in the shared
 * data provider under a generated name, fetches the server by that name, and registers one request
 * handler. The handler covers the single function named by the functionName endpoint property, or
 * serves as the generic handler. initialise also attaches one default listener and the optional
 * TID and unit ID handlers. dispose removes the same handler registration and the listener before
 * the parent's disposal, so it expects initialise to have set the factory.
 */
package com.garletia.mule.transport.sap.jco3;

import com.google.common.base.Optional;
import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoRfcServer extends SapJcoServer {

    private static final Logger logger = LoggerFactory.getLogger(SapJcoRfcServer.class);

    /**
     * Stays null when the generic handler was registered; dispose uses it to choose which
     * registration to remove.
     */
    private String registeredFunctionName;
    private DefaultServerHandlerFactory.FunctionHandlerFactory factory;
    private SapJcoServerAbstractListener listener;

    @Override
    public void initialise(SapJcoClient client, Properties endpointProperties, Properties serverProperties, SapJcoServerHandler handler,
                           SapJcoServerTIdHandler tIdHandler, SapJcoServerUnitIDHandler unitIdHandler, SapType type, SapType rfcType) throws JCoException {
        String serverName = createServerName(client, endpointProperties, serverProperties);
        setClient(client);
        setName(serverName);
        String functionName = endpointProperties.getProperty("functionName");
        // Must come before getServer, because JCo reads the server settings from the provider by
        // this name.
        SapJcoAbstractDataProvider.getInstance().addServer(serverName, serverProperties);
        logger.debug("Initiliazing server {} for function {}", serverName, functionName);
        try {
            server = JCoServerFactory.getServer(serverName);
        } catch(JCoException ex) {
            logger.error("Server [{}] initialisation failed. Server will be removed from data provider.", serverName);
            SapJcoAbstractDataProvider.getInstance().deleteServer(serverName);
            throw ex;
        }
        JCoServerFunctionHandler requestHandler = new SapJcoServerListener(handler, tIdHandler);
        // Reuses the server's existing call handler factory when there is one, keeping handlers
        // already registered in it; otherwise a new factory is used. A factory of another type
        // makes the cast throw ClassCastException.
        factory = Optional.fromNullable((DefaultServerHandlerFactory.FunctionHandlerFactory) server.getCallHandlerFactory()).or(new DefaultServerHandlerFactory.FunctionHandlerFactory());
        // A blank or missing functionName registers the handler as the generic one instead of for
        // a single function.
        if (StringUtils.isNotBlank(functionName)) {
            registeredFunctionName = functionName;
            factory.registerHandler(functionName, requestHandler);
        } else {
            factory.registerGenericHandler(requestHandler);
        }
        server.setCallHandlerFactory(factory);

        listener = new SapJcoServerDefaultListener(getSynchronizer());
        server.addServerErrorListener(listener);
        server.addServerExceptionListener(listener);
        server.addServerStateChangedListener(listener);

        if (tIdHandler != null) {
            server.setTIDHandler(tIdHandler);
        }

        if (unitIdHandler != null) {
            server.setUnitIDHandler(unitIdHandler);
        }
    }

    @Override
    public void dispose() {
        // Mirrors the choice made in initialise; factory must be non-null, so initialise has to
        // have got past the server lookup.
        if (StringUtils.isNotBlank(registeredFunctionName)) {
            factory.removeHandler(registeredFunctionName);
        } else {
            factory.removeGenericHandler();
        }

        if (listener != null) {
            server.removeServerErrorListener(listener);
            server.removeServerExceptionListener(listener);
            server.removeServerStateChangedListener(listener);
        }

        super.dispose();
    }
}
