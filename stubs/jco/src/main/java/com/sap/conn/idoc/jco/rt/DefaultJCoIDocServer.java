package com.sap.conn.idoc.jco.rt;

// Stand-in for SAP IDoc's DefaultJCoIDocServer (a server that receives IDocs from the SAP system) (library served by no registry): called members only.
import java.util.Properties;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocQueueHandler;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.idoc.jco.JCoIDocServerContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.SapSystem;
import com.sap.conn.jco.server.DefaultServer;
import com.sap.conn.jco.server.JCoServerContext;

public class DefaultJCoIDocServer extends DefaultServer implements JCoIDocServer {
    private volatile JCoIDocHandlerFactory iDocHandlerFactory;

    public DefaultJCoIDocServer(String name, Properties properties) {
        super(name, properties);
    }

    public void setIDocHandlerFactory(JCoIDocHandlerFactory factory) { this.iDocHandlerFactory = factory; }

    public IDocRepository getIDocRepository() {
        try {
            return SapSystem.lookup(properties.getProperty("jco.server.gwhost")).getIDocSystem();
        } catch (JCoException e) {
            return null;
        }
    }

    /**
     * IDocs sent by the SAP system. With a transaction id the TID handler decides whether to take them
     * (checkTID) and is told the outcome (commit or rollback).
     */
    public void receive(IDocDocumentList list, String tid) {
        final JCoServerContext ctx = context(tid);
        if (tid != null && tidHandler != null && !tidHandler.checkTID(ctx, tid)) return;
        JCoIDocServerContext idocCtx = () -> ctx;
        JCoIDocHandler handler = iDocHandlerFactory.getIDocHandler(idocCtx);
        try {
            if (handler instanceof JCoIDocQueueHandler) {
                ((JCoIDocQueueHandler) handler).handleRequest(idocCtx, new IDocDocumentList[] {list});
            } else {
                handler.handleRequest(ctx, list);
            }
            if (tid != null && tidHandler != null) tidHandler.commit(ctx, tid);
        } catch (RuntimeException e) {
            if (tid != null && tidHandler != null) tidHandler.rollback(ctx, tid);
            throw e;
        }
    }
}
