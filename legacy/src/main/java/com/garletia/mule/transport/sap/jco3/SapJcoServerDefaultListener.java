/*
 * Listens to a JCo server's state changes, errors and exceptions. It wakes a thread blocked on the
 * shared synchronizer when a start or stop finishes, and only logs errors and exceptions. The
 * synchronizer passed in must be the object that SapJcoServer.start and stop wait on.
 */
package com.garletia.mule.transport.sap.jco3;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoServerDefaultListener extends SapJcoServerAbstractListener
{
    private static final Logger logger = LoggerFactory.getLogger(SapJcoServerDefaultListener.class);

    private final Object synchronizer;

    public SapJcoServerDefaultListener(Object synchronizer)
    {
        // Null is rejected up front because notifyOperation locks on this object.
        if (synchronizer == null)
        {
            throw new IllegalArgumentException("Synchronizer object cannot be null");
        }
        this.synchronizer = synchronizer;
    }

    public void serverStateChangeOccurred(JCoServer server,
                                          JCoServerState oldState,
                                          JCoServerState newState)
    {

        logger.debug("Server for programId {} changed from {} to {}",
            new Object[]{server.getProgramID(), oldState.name(), newState.name()});

        // Only the two transitions that end an operation wake the waiter: STARTED to ALIVE after
        // start, and STOPPING to STOPPED after stop; every other transition, such as a drop to
        // DEAD, is only logged.
        if (oldState.equals(JCoServerState.STARTED) && newState.equals(JCoServerState.ALIVE))
        {
            this.notifyOperation();
        }
        else if (oldState.equals(JCoServerState.STOPPING) && newState.equals(JCoServerState.STOPPED))
        {
            this.notifyOperation();
        }
        else
        {
            logger.debug("Ignoring server state change for programId {} from {} to {}",
                new Object[]{server.getProgramID(), oldState.name(), newState.name()});
        }
    }

    private void notifyOperation()
    {
        // Notify requires owning the monitor; it wakes one thread waiting on the object and has no
        // effect if none is waiting yet.
        synchronized (synchronizer)
        {
            synchronizer.notify();
        }        
    }

    public void serverErrorOccurred(JCoServer server,
                                    String connectionId,
                                    JCoServerContextInfo serverContext,
                                    Error error)
    {
        // Errors and exceptions are logged with program ID, connection ID, message and cause, and
        // are not passed on.
        logger.error("Error occured on {} connection {}: {} {}", new Object[]{server.getProgramID(),
                                                                              connectionId,
                                                                              error.getMessage(),
                                                                              error.getCause()});
    }

    public void serverExceptionOccurred(JCoServer server,
                                        String connectionId,
                                        JCoServerContextInfo serverContext,
                                        Exception ex)
    {
        logger.error("Exception occured on {} connection {}: {} {}",
            new Object[]{server.getProgramID(), connectionId, ex.getMessage(), ex.getCause()});

    }
}
