/*
 * Wraps a JCo server with a blocking start and stop lifecycle and derives the name it registers
 * under. Subclasses create the JCoServer in initialise. start and stop issue the JCo call, then
 * wait on the synchronizer object until the server reports the target state or the operation
 * timeout passes. A listener notifying that same object, such as SapJcoServerDefaultListener, ends
 * the wait early. dispose releases the server and clears the reference, so it must be the last
 * call.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerState;

import java.security.MessageDigest;
import java.util.Properties;

import org.mule.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SapJcoServer
{

    private static final Logger logger = LoggerFactory.getLogger(SapJcoServer.class);

    protected static final int MAX_JCO_SERVER_DESTINATION_NAME_LENGTH = 128;

    protected SapJcoClient client;

    /**
     * Monitor that start and stop wait on; a listener built with a different object never wakes
     * those waits, so they end only by timeout.
     */
    private Object synchronizer = new Object();

    /**
     * Milliseconds per start or stop wait; 0 makes Object.wait block until notified.
     */
    private long operationTimeout;

    private String name;

    protected JCoServer server;

    /**
     * Implementations must assign the server field, since start, stop and dispose use it without a
     * null check.
     */
    public abstract void initialise(SapJcoClient client,
                                    Properties endpointProperties,
                                    Properties serverProperties,
                                    SapJcoServerHandler handler,
                                    SapJcoServerTIdHandler tIdHandler,
                                    SapJcoServerUnitIDHandler unitIdHandler,
                                    SapType type,
                                    SapType rfcType) throws JCoException;

    public JCoServer getServer()
    {
        return server;
    }

    public SapJcoClient getClient()
    {
        return client;
    }

    protected void setClient(SapJcoClient client)
    {
        this.client = client;
    }

    public Object getSynchronizer()
    {
        return synchronizer;
    }

    public void setSynchronizer(Object synchronizer)
    {
        this.synchronizer = synchronizer;
    }

    public long getOperationTimeout()
    {
        return operationTimeout;
    }

    public void setOperationTimeout(long operationTimeout)
    {
        this.operationTimeout = operationTimeout;
    }

    /**
     * Create the server name needed for JCoServer.
     * 
     * @param client The JCoClient client for this server
     * @param endpointProperties The properties set on the endpoint
     * @param serverProperties The properties set on the server
     * @return A server name supported by SAP to create the JCoServer.
     */
    protected String createServerName(SapJcoClient client, Properties endpointProperties, Properties serverProperties)
    {
        String suffix = "-" + client.getName();
        // Gateway host, gateway service and program ID are joined with no separator; a missing
        // entry appends the text null.
        StringBuilder serverParam = new StringBuilder().append(serverProperties.get("jco.server.gwhost"))
            .append(serverProperties.get("jco.server.gwserv"))
            .append(serverProperties.get("jco.server.progid"));
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String prefix = Base64.encodeBytes(md.digest(serverParam.toString()
                .getBytes("UTF-8")));
            // A 16-byte MD5 digest encodes to 24 Base64 characters, so the cut only hits long
            // client names: a 110-character name gives a 111-character suffix, the prefix is cut
            // to 128 - 112 = 16, and the name comes out exactly 128 long.
            if (prefix.length() > MAX_JCO_SERVER_DESTINATION_NAME_LENGTH - (suffix.length() + 1))
            {
                prefix = prefix.substring(0, MAX_JCO_SERVER_DESTINATION_NAME_LENGTH
                                             - (suffix.length() + 1));
            }
            // The reserved character is the ? separator; a client named DEV gives 24 hash
            // characters, then ?, then -DEV.
            return prefix + "?" + suffix;
        }
        catch (Exception ex)
        {
            // If hashing or UTF-8 encoding fails, the raw joined parameters plus the suffix are
            // used instead, cut to 128 characters.
            logger.warn("Failed to build server name. Returning default name.", ex);
            String srvName = serverParam.toString() + suffix;
            if (srvName.length() > MAX_JCO_SERVER_DESTINATION_NAME_LENGTH)
            {
                srvName = srvName.substring(0, MAX_JCO_SERVER_DESTINATION_NAME_LENGTH);
            }
            return srvName;
        }
    }

    public void start() throws Exception
    {
        // Start is only attempted from STOPPED or STOPPING; any other state just logs a warning,
        // without throwing.
        if (JCoServerState.STOPPED.equals(server.getState())
            || JCoServerState.STOPPING.equals(server.getState()))
        {
            logger.info("Starting server for program ID {}", server.getProgramID());
            server.start();
            logger.debug("Waiting for server to complete 'start' operation");
            waitForOperationToFinish("start", JCoServerState.ALIVE);
            logger.info("Server for program ID {} started", server.getProgramID());
        }
        else
        {
            logger.warn("Cannot start server in state {}", server.getState());
        }
    }

    public void stop() throws Exception
    {
        if (JCoServerState.ALIVE.equals(server.getState())
            || JCoServerState.STARTED.equals(server.getState()))
        {
            logger.info("Stopping server for program ID {}", server.getProgramID());
            server.stop();
            logger.debug("Waiting for server to complete 'stop' operation");
            waitForOperationToFinish("stop", JCoServerState.STOPPED);
            logger.info("Server for program ID {} stopped", server.getProgramID());
        }
        else
        {
            logger.warn("Cannot stop server in state {}", server.getState());
        }

    }

    private void waitForOperationToFinish(String operationName, JCoServerState targetState)
    {
        try
        {
            // The state is checked while holding the monitor, which the listener also needs in
            // order to notify, so a transition that finishes before the wait begins is not missed.
            synchronized (getSynchronizer())
            {
                if (!targetState.equals(server.getState()))
                {
                    getSynchronizer().wait(getOperationTimeout());
                }
            }

            // Rechecked after waking to tell a reached target from an elapsed timeout; an
            // interrupt below is likewise only logged, and the method returns normally.
            if (!targetState.equals(server.getState()))
            {
                logger.warn(
                    "Timeout while waiting for operation '{}' to complete execution.", operationName);
            }
        }
        catch (InterruptedException ex)
        {
            logger.warn("Thread interrupted or timeout while waiting for operation '{}' to complete execution.",
                operationName, ex);
        }
    }

    public void dispose()
    {
        try
        {
            // Release only happens in STOPPED or DEAD; in any other state the server stays
            // unreleased, yet the field is still set to null, so later start, stop or dispose
            // calls throw NullPointerException.
            if (JCoServerState.STOPPED.equals(server.getState())
                || JCoServerState.DEAD.equals(server.getState()))
            {
                server.release();
            }
            else
            {
                logger.warn("Cannot dispose server in state {}", server.getState());
            }
        }
        finally
        {
            // Make collectable
            server = null;
        }
    }

    public Properties getServerProperties()
    {
        // Properties come from the shared data provider, keyed by this server's name.
        return SapJcoAbstractDataProvider.getInstance().getServerProperties(getName());
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

}
