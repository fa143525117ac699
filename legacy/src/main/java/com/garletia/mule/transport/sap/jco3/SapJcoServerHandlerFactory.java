/*
 * Supplies JCo with the IDoc handler for each incoming server context, choosing between a queued
 * handler and the plain listener. SapIDocQueuedServerListener is used only when the
 * JCoIDocQueueHandler class can be loaded and the configured type is IDoc over a qRFC RFC type.
 * Every other case gets a SapJcoServerListener. Both receive the request handler and TID handler
 * given to the constructor.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoServerHandlerFactory implements JCoIDocHandlerFactory
{
    private static final Logger logger = LoggerFactory.getLogger(SapJcoServerHandlerFactory.class);

    private final SapJcoServerHandler handler;
    private final SapJcoServerTIdHandler tIdHandler;
    private SapType type;
    private SapType rfcType;

    public SapJcoServerHandlerFactory(SapJcoServerHandler handler, SapJcoServerTIdHandler tIdHandler)
    {
        // This form leaves type and rfcType null, so getIDocHandler returns SapJcoServerListener
        // until the setters supply both.
        this(handler, tIdHandler, null, null);
    }

    public SapJcoServerHandlerFactory(SapJcoServerHandler handler,
                                      SapJcoServerTIdHandler tIdHandler,
                                      SapType type,
                                      SapType rfcType)
    {
        this.handler = handler;
        this.tIdHandler = tIdHandler;
        this.type = type;
        this.rfcType = rfcType;
    }

    @Override
    public JCoIDocHandler getIDocHandler(JCoIDocServerContext jCoIDocServerContext)
    {
        // The class check runs first and on every call; when it fails, the type check is skipped
        // and an error is logged each time.
        if (supportsJCoIDocQueueHandler() && useJCoIDocQueueHandler())
        {
            logger.debug(
                "Creating JCoIDocQueueHandler (since SAP IDoc Library 3.0.8) for '{}' over '{}", getType(),
                getRfcType());
            return new SapIDocQueuedServerListener(handler, tIdHandler);
        }
        else
        {
            logger.debug(
                "Creating JCoServerFunctionHandler and JCoIDocHandler for '{}' over '{}'", getType(),
                getRfcType());
            return new SapJcoServerListener(handler, tIdHandler);
        }
    }

    private boolean useJCoIDocQueueHandler()
    {
        // The null checks come first, so an unset type or RFC type means no queued handler rather
        // than a NullPointerException.
        boolean use = getType() != null && getRfcType() != null && getType().isIDoc() && getRfcType().isQRFC();
        logger.debug("JCoIDocQueueHandler supported = {}. Type: {}, RFC Type: {}", use, getType(),
            getRfcType());

        return use;
    }

    private boolean supportsJCoIDocQueueHandler()
    {
        logger.debug("Checking if SAP IDoc library version '{}' supports JCoIDocQueueHandler",
            "3.0.12 (2015-02-10)");
        boolean classExists = false;
        try
        {
            // Loading the class by name detects at runtime whether the SAP IDoc library on the
            // classpath provides the queue handler type.
            Class.forName("com.sap.conn.idoc.jco.JCoIDocQueueHandler");
            classExists = true;
        }
        catch (ClassNotFoundException ex)
        {
            logger.error("Current SAP IDoc library version does not support JCoIDocQueueHandler.", ex);
        }

        return classExists;
    }

    public SapType getType()
    {
        return type;
    }

    public void setType(SapType type)
    {
        this.type = type;
    }

    public SapType getRfcType()
    {
        return rfcType;
    }

    public void setRfcType(SapType rfcType)
    {
        this.rfcType = rfcType;
    }

}
