/*
 * Builds the debugger's parts, runs them with the Mule lifecycle and hands a deployment listener
 * to the runtime. initialise must run before start: it creates the connection handler, remote
 * server, breakpoint handler, debugger manager and deployment listener service, and installs a new
 * request handler on every client connection. start acts only when the mule.debug.enable system
 * property is true, and blocks until a client connects when mule.debug.suspend is true.
 * setDeploymentService must precede start for deployment listening to begin.
 */
package com.garletia.mule.debugger.server.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.IDebuggerClientConnectionListener;
import com.garletia.mule.debugger.client.impl.DebuggerClientConnectionHandlerImpl;
import com.garletia.mule.debugger.client.impl.DebuggerRequestHandlerImpl;
import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.debugger.handler.impl.BreakpointHandler;
import com.garletia.mule.debugger.handler.impl.MuleNotificationHandlerImpl;
import com.garletia.mule.debugger.mule.deployment.DebuggerDeploymentListenerService;
import com.garletia.mule.debugger.remote.RemoteDebuggerServer;
import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.deployment.DeploymentListenerProvider;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerPlugin implements MulePlugin, DeploymentListenerProvider {

    private static final Logger logger = LoggerFactory.getLogger(DebuggerPlugin.class);

    /**
     * Both properties are read with Boolean.getBoolean, so only a value equal to "true", ignoring
     * case, turns the feature on.
     */
    private static final String MULE_DEBUG_ENABLE = "mule.debug.enable";
    private static final String MULE_DEBUG_SUSPEND = "mule.debug.suspend";

    private IDebuggerClientConnectionHandler debuggerClientConnectionHandler;
    private RemoteDebuggerServer remoteDebuggerServer;
    /**
     * Set only after the server really started, so stop does nothing on a disabled debugger.
     */
    private boolean started;
    private DebuggerDeploymentListenerService debuggerDeploymentListenerService;

    private DeploymentService deploymentService;

    /**
     * Only drops references; the client disconnect and server shutdown happen in stop.
     */
    @Override
    public void dispose() {
        this.debuggerClientConnectionHandler = null;
        this.remoteDebuggerServer = null;
        this.deploymentService = null;
        this.debuggerDeploymentListenerService = null;
    }

    @Override
    public void initialise() {
        this.debuggerClientConnectionHandler = new DebuggerClientConnectionHandlerImpl();
        this.remoteDebuggerServer = new RemoteDebuggerServer(getPort(), debuggerClientConnectionHandler);
        final BreakpointHandler breakpointHandler = BreakpointHandler.create(debuggerClientConnectionHandler);
        DebuggerManagerImpl actionHandler = new DebuggerManagerImpl(debuggerClientConnectionHandler);
        IMuleNotificationHandler notificationHandler = getNotificationHandler(breakpointHandler, actionHandler);
        debuggerDeploymentListenerService = new DebuggerDeploymentListenerService(notificationHandler);
        // The deployment listener service also serves as the manager's component locator provider.
        actionHandler.setLocatorProvider(debuggerDeploymentListenerService);

        // Each connection gets a fresh request handler wired to the same manager, breakpoint
        // handler and deployment listener service.
        debuggerClientConnectionHandler.addListener(new IDebuggerClientConnectionListener() {
            @Override
            public void onClientConnected() {
                DebuggerRequestHandlerImpl muleMessageRequestHandler = new DebuggerRequestHandlerImpl(actionHandler, debuggerClientConnectionHandler, breakpointHandler, debuggerDeploymentListenerService);
                debuggerClientConnectionHandler.getClientCommunicationService().setRequestHandler(muleMessageRequestHandler);
            }

            @Override
            public void onClientDisconnected() {
            }
        });
    }

    private IMuleNotificationHandler getNotificationHandler(BreakpointHandler breakpointHandler, DebuggerManagerImpl actionHandler) {
        return new MuleNotificationHandlerImpl(breakpointHandler, actionHandler, debuggerClientConnectionHandler);
    }

    /**
     * Integer.getInteger falls back to 6666 when mule.debug.port is unset or not a valid integer.
     */
    private Integer getPort() {
        return Integer.getInteger("mule.debug.port", 6666);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            onMuleStart();
            started = true;
        } else {
            logger.info("Debugger is disabled. To enable use '-D{}=true'", MULE_DEBUG_ENABLE);
        }
    }

    private boolean isEnabled() {
        return Boolean.getBoolean(MULE_DEBUG_ENABLE);
    }

    @Override
    public void stop() {
        if (started) {
            onMuleStop();
            started = false;
        }
    }

    private void onMuleStop() {
        debuggerClientConnectionHandler.disconnectClient();
        remoteDebuggerServer.stopServer();
    }

    private void onMuleStart() {
        // A count of one, so the first client connection releases the startup wait.
        CountDownLatch suspendLatch = new CountDownLatch(1);

        boolean suspend = Boolean.getBoolean(MULE_DEBUG_SUSPEND);
        logger.info("Suspend property is {}", suspend);

        if (suspend) {
            // Added before the server starts so a connection arriving right away still counts
            // down.
            debuggerClientConnectionHandler.addListener(new IDebuggerClientConnectionListener() {
                @Override
                public void onClientConnected() {
                    suspendLatch.countDown();
                }

                @Override
                public void onClientDisconnected() {

                }
            });
        }

        remoteDebuggerServer.startServer();

        if (suspend) {
            try {
                logger.debug("Waiting for debugger client to connect at {}", getPort());
                // Blocks the thread calling start until a client connects.
                suspendLatch.await();
                logger.info("Client connected. Continue with mule launch.");
            } catch (InterruptedException e) {
                // After an interrupt startup continues without a client.
                logger.error("Interrupted while waiting for client to connect", e);
            }
        }
        // Deployment listening starts only if setDeploymentService ran beforehand; otherwise it is
        // not started here.
        if (deploymentService != null) {
            this.debuggerDeploymentListenerService.start(this.deploymentService);
        }
    }

    @Override
    public void setWorkingDirectory(File file) {
    }

    @Override
    public boolean isDisabledOnEnvironment() {
        // Reports disabled whenever mule.debug.enable is not true.
        return !isEnabled();
    }

    @Override
    public DeploymentListener getDeploymentListener() {
        // Returns null before initialise and after dispose.
        return this.debuggerDeploymentListenerService;
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }
}
