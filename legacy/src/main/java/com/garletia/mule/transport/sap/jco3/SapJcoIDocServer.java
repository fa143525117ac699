/*
 * Runs a JCo IDoc server for the transport. initialise stores the server properties in the shared
 * data provider under a generated name, looks the server up by that name through JCoIDoc, and
 * wires the given handlers and one default listener into it. dispose detaches that listener before
 * handing over to the parent class's disposal.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.jco.JCoException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoIDocServer extends SapJcoServer {

    private static final Logger logger = LoggerFactory.getLogger(SapJcoIDocServer.class);

    private SapJcoServerAbstractListener listener;

    @Override
    public void initialise(SapJcoClient client, Properties endpointProperties,  Properties serverProperties, SapJcoServerHandler handler, SapJcoServerTIdHandler tIdHandler,
                            SapJcoServerUnitIDHandler unitIdHandler, SapType type, SapType rfcType) throws JCoException {
        String serverName = createServerName(client, endpointProperties, serverProperties);
        setClient(client);
        setName(serverName);
        logger.debug("Initialising server {} for IDocs", serverName);
        // JCo reads the settings back from the registered provider by this generated name, so
        // addServer must come before getServer.
        SapJcoAbstractDataProvider.getInstance().addServer(serverName, serverProperties);
        JCoIDocServer idocServer;
        try {
            idocServer = JCoIDoc.getServer(serverName);
        } catch(JCoException ex) {
            logger.error("IDoc Server [{}] initialisation failed. Server will be removed from data provider", serverName);
            SapJcoAbstractDataProvider.getInstance().deleteServer(serverName);
            throw ex;
        }
        this.server = idocServer;
        // Incoming IDocs go to a handler factory built from the handler, the TID handler and both
        // types.
        idocServer.setIDocHandlerFactory(new SapJcoServerHandlerFactory(handler, tIdHandler, type, rfcType));

        // A single listener, tied to the parent's synchronizer, receives error, exception and
        // state-change events.
        listener = new SapJcoServerDefaultListener(getSynchronizer());
        server.addServerErrorListener(listener);
        server.addServerExceptionListener(listener);
        server.addServerStateChangedListener(listener);

        // The TID and unit ID handlers are optional; null leaves the server's setting as it was.
        if (tIdHandler != null) {
            server.setTIDHandler(tIdHandler);
        }

        if (unitIdHandler != null) {
            server.setUnitIDHandler(unitIdHandler);
        }
    }

    @Override
    public void dispose() {
        // Null before initialise reaches this point or after a first dispose, so repeated calls
        // skip the removal.
        if (listener != null) {
            server.removeServerErrorListener(listener);
            server.removeServerExceptionListener(listener);
            server.removeServerStateChangedListener(listener);
            listener = null;
        }
        super.dispose();
    }
}
