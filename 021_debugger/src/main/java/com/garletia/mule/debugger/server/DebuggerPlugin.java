/*
 * Mule plugin that runs the remote debugger. initialise wires the client connection handler, the
 * remote server, breakpoint handling, the session manager and the deployment listener together.
 * start opens the server only when the enable system property is true. The required order is
 * initialise, then optionally setDeploymentService, then start; stop undoes start only if start
 * actually ran. Each client connection installs a fresh request handler bound to the same session
 * manager, breakpoint handler and deployment listener service.
 */
package com.garletia.mule.debugger.server;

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

    private static transient Logger logger = LoggerFactory.getLogger(DebuggerPlugin.class.getName());
    private DebuggerClientConnectionHandler debuggerClientConnectionHandler;
    private RemoteDebuggerServer remoteDebuggerServer;
    private boolean started;
    private DebuggerDeploymentListenerService debuggerDeploymentListenerService;
    private DeploymentService deploymentService;

    @Override
    public void dispose() {
        // Only clears references; stopping the server and disconnecting the client happen in stop,
        // not here.
        debuggerClientConnectionHandler = null;
        remoteDebuggerServer = null;
        deploymentService = null;
        debuggerDeploymentListenerService = null;
    }

    @Override
    public void initialise() {
        final DebuggerEventFactory eventFactory = new DebuggerEventFactory();
        debuggerClientConnectionHandler = new DebuggerClientConnectionHandlerImpl(eventFactory);
        // The port is read from the system property at this point, so the property must be set
        // before initialise.
        remoteDebuggerServer = new RemoteDebuggerServer(getPort(), debuggerClientConnectionHandler);
        // hook debugger into mule runtime
        MuleNotificationDebuggerHandlerFactory notificationDebuggerHandlerFactory = getMuleNotificationDebuggerHandlerFactory();
        final BreakpointHandler breakpointHandler = BreakpointHandler.create(debuggerClientConnectionHandler);
        final DebuggerManagerImpl actionHandler = new DebuggerManagerImpl(debuggerClientConnectionHandler);

        MuleNotificationHandler notificationHandler = notificationDebuggerHandlerFactory.createNotificationHandler(debuggerClientConnectionHandler, breakpointHandler, actionHandler, eventFactory);
        debuggerDeploymentListenerService = new DebuggerDeploymentListenerService(notificationHandler);
        // The deployment listener service doubles as the locator provider, which lets the
        // execution manager check whether an application is still deployed.
        actionHandler.setLocatorProvider(debuggerDeploymentListenerService);

        debuggerClientConnectionHandler.addListener(new DebuggerClientConnectionListener() {
            @Override
            public void onClientConnected() {
                // TODO: We could be inverse the control here, maybe not needed though.
                MuleMessageDebuggerRequestHandler muleMessageRequestHandler = new MuleMessageDebuggerRequestHandler(actionHandler, debuggerClientConnectionHandler, breakpointHandler, debuggerDeploymentListenerService);
                // Each connection replaces the request handler on the communication service, so
                // requests are served with the shared handlers built above.
                debuggerClientConnectionHandler.getClientCommunicationService().setRequestHandler(muleMessageRequestHandler);
            }

            @Override
            public void onClientDisconnected() {

            }
        });
    }

    // TODO: We could return a DebuggerMuleNotificationHandler interface, instead of the factory
    protected MuleNotificationDebuggerHandlerFactory getMuleNotificationDebuggerHandlerFactory() {
        return new MuleNotificationDebuggerHandlerFactory();
    }

    private Integer getPort() {
        // Integer.getInteger falls back to DEFAULT_PORT, 6666, when the property is absent or is
        // not a valid integer.
        return Integer.getInteger(MuleDebuggerProperties.MULE_DEBUG_PORT, MuleDebuggerProperties.DEFAULT_PORT);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            onMuleStart();
            // Set only after onMuleStart returns, so stop skips shutdown when the debugger was
            // disabled.
            started = true;
        } else {
            logger.info(String.format("Debugger is disabled. To enable use '-D%s=true'", MuleDebuggerProperties.MULE_DEBUG_ENABLE));
        }
    }

    private boolean isEnabled() {
        return Boolean.getBoolean(MuleDebuggerProperties.MULE_DEBUG_ENABLE);
    }

    @Override
    public void stop() {
        if (started) {
            onMuleStop();
            started = false;
        }
    }

    public void onMuleStop() {
        debuggerClientConnectionHandler.disconnectClient();
        remoteDebuggerServer.stopServer();
    }

    public void onMuleStart() {
        CountDownLatch suspendLatch = new CountDownLatch(1);
        boolean suspend = Boolean.getBoolean(MuleDebuggerProperties.MULE_DEBUG_SUSPEND);
        logger.info("Suspend property is " + suspend);
        if (suspend) {
            // Add listener before server start.
            debuggerClientConnectionHandler.addListener(new DebuggerClientConnectionListener() {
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
                System.out.println("Waiting for debugger client to connect at " + getPort());
                // Blocks plugin start, and with it the Mule launch, until the first client
                // connects; an interrupt is logged and start carries on without a client.
                suspendLatch.await();
                logger.info("Client connected. Continue with mule launch.");
            } catch (InterruptedException e) {
                logger.error("Interrupted while waiting for client to connect", e);
            }
        }

        // If no deployment service was set before start, this plugin never starts the listener
        // service.
        if (deploymentService != null) {
            debuggerDeploymentListenerService.start(deploymentService);
        }
    }

    @Override
    public void setWorkingDirectory(File file) {
        // no-op
    }

    @Override
    public boolean isDisabledOnEnvironment() {
        return !isEnabled();
    }

    @Override
    public DeploymentListener getDeploymentListener() {
        // Null until initialise has run.
        return debuggerDeploymentListenerService;
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }
}
