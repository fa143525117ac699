/*
 * Receives IDoc document lists from a JCo IDoc server. Each list is wrapped as an IDOC-typed
 * SapObject inside a SapRequest with the JCo server context and passed to the shared server
 * handler. Only after every list has been handed over does it tell the transaction-id handler, if
 * one was given, that the call executed. Checked exceptions are wrapped in RuntimeException and
 * unchecked ones rethrown unchanged, so any failure skips that signal and propagates to the
 * caller.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapRequest;
import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.jco.JCoIDocQueueHandler;
import com.sap.conn.idoc.jco.JCoIDocServerContext;
import com.sap.conn.jco.server.JCoServerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapIDocQueuedServerListener implements JCoIDocQueueHandler {

    private static final Logger logger = LoggerFactory.getLogger(SapIDocQueuedServerListener.class);

    private final SapJcoServerHandler handler;

    /**
     * May be null, in which case no execute signal is sent.
     */
    private final SapJcoServerTIdHandler tIdHandler;

    public SapIDocQueuedServerListener(SapJcoServerHandler handler, SapJcoServerTIdHandler tIdHandler) {
        this.handler = handler;
        this.tIdHandler = tIdHandler;
    }

    public void handleRequest(JCoServerContext serverContext, IDocDocumentList iDocDocumentList) {
        logger.debug("Handle request for IDocDocumentList");

        try {
            SapObject sapObject = new SapObject(iDocDocumentList, SapType.IDOC);
            handler.handleRequest(new SapRequest(serverContext, sapObject));
            // Runs after the handler, so the signal is sent only when the handler returned
            // normally.
            signalExecute(serverContext);

        } catch (RuntimeException ex) {
            // Unchecked exceptions pass through as is so they are not wrapped twice.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("Application error: " + ex.getMessage(), ex);
        }

    }

    public void handleRequest(JCoIDocServerContext serverContext, IDocDocumentList[] iDocDocumentLists) {
        logger.debug("Handle request for IDocDocumentList[]");

        try {
            // Lists are handled in array order. If one fails, earlier lists are already processed,
            // later ones are skipped, and no execute signal is sent.
            for (IDocDocumentList iDocDocumentList : iDocDocumentLists) {
                SapObject sapObject = new SapObject(iDocDocumentList, SapType.IDOC);
                handler.handleRequest(new SapRequest(serverContext.getJCoServerContext(), sapObject));
            }
            // One signal covers the whole batch, not each list.
            signalExecute(serverContext.getJCoServerContext());

        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("Application error: " + ex.getMessage(), ex);
        }

    }

    private void signalExecute(JCoServerContext serverContext) {
        if (tIdHandler != null) {
            tIdHandler.execute(serverContext);
        }
    }

}
