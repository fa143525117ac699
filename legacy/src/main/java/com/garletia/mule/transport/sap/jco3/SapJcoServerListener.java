/*
 * Adapts JCo function calls and IDoc document lists into SapRequest objects for the shared
 * SapJcoServerHandler. When a TID handler is set, it then marks the call's TID as executed.
 * AbapException and unchecked exceptions reach JCo unchanged, while checked exceptions are wrapped
 * in a RuntimeException whose message starts with Application error.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapRequest;
import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

public class SapJcoServerListener implements JCoServerFunctionHandler, JCoIDocHandler
{
    private final SapJcoServerHandler handler;
    private final SapJcoServerTIdHandler tIdHandler;

    public SapJcoServerListener(SapJcoServerHandler handler, SapJcoServerTIdHandler tIdHandler)
    {
        this.handler = handler;
        this.tIdHandler = tIdHandler;
    }

    @Override
    public void handleRequest(JCoServerContext jCoServerContext, JCoFunction jCoFunction)
        throws AbapException, AbapClassException
    {
        try
        {
            handler.handleRequest(new SapRequest(jCoServerContext, new SapObject(jCoFunction,
                SapType.FUNCTION)));
            // Runs only after the handler returns normally, so a failed request never moves its
            // TID to EXECUTED.
            signalExecute(jCoServerContext);            
        }
        catch (AbapException ex)
        {
            // Rethrown unchanged, unlike other checked exceptions, which are wrapped below.
            throw ex;
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Application error: " + ex.getMessage(), ex);
        }
    }

    /** JCoIDocHandler **/

    @Override
    public void handleRequest(JCoServerContext jCoServerContext, IDocDocumentList iDocDocumentList)
    {
        try
        {
            SapObject sapObject = new SapObject(iDocDocumentList, SapType.IDOC);
            handler.handleRequest(new SapRequest(jCoServerContext, sapObject));
            signalExecute(jCoServerContext);
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Application error: " + ex.getMessage(), ex);
        }
    }

    private void signalExecute(JCoServerContext jCoServerContext)
    {
        // A null TID handler, as the factory creates for non-asynchronous RFC types, skips this
        // step.
        if (tIdHandler != null) {
            tIdHandler.execute(jCoServerContext);
        }
    }
}
