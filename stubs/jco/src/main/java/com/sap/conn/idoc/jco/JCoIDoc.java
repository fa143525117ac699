package com.sap.conn.idoc.jco;

// Stand-in for SAP IDoc's JCoIDoc (IDoc entry points) (library served by no registry): called members only.
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.rt.DefaultJCoIDocServer;
import com.sap.conn.idoc.jco.rt.JCoIDocDocumentList;
import com.sap.conn.idoc.rt.DefaultIDocFactory;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.SapSystem;
import com.sap.conn.jco.server.JCoServerFactory;

public final class JCoIDoc {
    private static final IDocFactory FACTORY = new DefaultIDocFactory();
    private static final Map<String, DefaultJCoIDocServer> SERVERS = new ConcurrentHashMap<>();

    private JCoIDoc() { }

    public static IDocFactory getIDocFactory() { return FACTORY; }

    public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
        destination.ping();
        return SapSystem.lookup(destination.getApplicationServerHost()).getIDocSystem();
    }

    /** The IDoc server configured under the name by the registered server data provider. */
    public static JCoIDocServer getServer(String name) throws JCoException {
        DefaultJCoIDocServer server = SERVERS.get(name);
        if (server == null) {
            server = new DefaultJCoIDocServer(name, JCoServerFactory.properties(name));
            SERVERS.put(name, server);
        }
        return server;
    }

    public static void send(IDocDocument document, char version, JCoDestination destination, String tid) throws JCoException {
        send(document, version, destination, tid, null);
    }

    public static void send(IDocDocument document, char version, JCoDestination destination, String tid, String queueName) throws JCoException {
        JCoIDocDocumentList list = new JCoIDocDocumentList(document.getIDocType());
        list.add(document);
        send(list, version, destination, tid, queueName);
    }

    public static void send(IDocDocumentList list, char version, JCoDestination destination, String tid) throws JCoException {
        send(list, version, destination, tid, null);
    }

    /** Hands the IDocs to the SAP system of the destination, in the transaction tid. */
    public static void send(IDocDocumentList list, char version, JCoDestination destination, String tid, String queueName) throws JCoException {
        // queueName is ignored in this stub, unlike the SAP library, which sends over a named
        // queue (qRFC) when one is given.
        destination.ping();
        SapSystem.lookup(destination.getApplicationServerHost()).receive(list, tid);
    }
}
