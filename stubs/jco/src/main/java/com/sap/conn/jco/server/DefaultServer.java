package com.sap.conn.jco.server;

// Stand-in for a SAP JCo server (library served by no registry): registers at the in-memory SAP system named by
// jco.server.gwhost under its program id; the system hands it calls, which it gives to the registered handlers.
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.rt.SapSystem;

public class DefaultServer implements JCoServer {
    private final String name;
    protected final Properties properties;
    private volatile JCoServerState state = JCoServerState.STOPPED;
    private volatile SapSystem system;
    private volatile JCoServerFunctionHandlerFactory callHandlerFactory;
    protected volatile JCoServerTIDHandler tidHandler;
    private volatile JCoServerUnitIDHandler unitIdHandler;
    private final List<JCoServerErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
    private final List<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();

    public DefaultServer(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getProgramID() { return properties.getProperty("jco.server.progid"); }

    public JCoServerState getState() { return state; }

    private void changeState(JCoServerState newState) {
        JCoServerState old = state;
        state = newState;
        for (JCoServerStateChangedListener l : stateListeners) l.serverStateChangeOccurred(this, old, newState);
    }

    public void start() {
        changeState(JCoServerState.STARTED);
        try {
            system = SapSystem.lookup(properties.getProperty("jco.server.gwhost"));
            system.register(getProgramID(), this);
            changeState(JCoServerState.ALIVE);
        } catch (JCoException e) {
            for (JCoServerExceptionListener l : exceptionListeners) l.serverExceptionOccurred(this, name, null, e);
        }
    }

    public void stop() {
        changeState(JCoServerState.STOPPING);
        if (system != null) system.unregister(getProgramID());
        changeState(JCoServerState.STOPPED);
    }

    public void release() {
        JCoServerFactory.released(name);
        state = JCoServerState.DEAD;
    }

    public JCoRepository getRepository() { return system == null ? null : system.getRepository(); }

    public JCoServerFunctionHandlerFactory getCallHandlerFactory() { return callHandlerFactory; }
    public void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory) { this.callHandlerFactory = factory; }
    public void setTIDHandler(JCoServerTIDHandler handler) { this.tidHandler = handler; }
    public void setUnitIDHandler(JCoServerUnitIDHandler handler) { this.unitIdHandler = handler; }
    public void addServerErrorListener(JCoServerErrorListener l) { errorListeners.add(l); }
    public void removeServerErrorListener(JCoServerErrorListener l) { errorListeners.remove(l); }
    public void addServerExceptionListener(JCoServerExceptionListener l) { exceptionListeners.add(l); }
    public void removeServerExceptionListener(JCoServerExceptionListener l) { exceptionListeners.remove(l); }
    public void addServerStateChangedListener(JCoServerStateChangedListener l) { stateListeners.add(l); }
    public void removeServerStateChangedListener(JCoServerStateChangedListener l) { stateListeners.remove(l); }

    protected static JCoServerContext context(final String tid) {
        return new JCoServerContext() {
            public String getTID() { return tid; }
            public boolean isTransactional() { return tid != null; }
            public JCoUnitIdentifier getUnitIdentifier() { return null; }
        };
    }

    /**
     * A call from the SAP system. With a transaction id the TID handler decides whether to run it (checkTID) and
     * is told the outcome (commit or rollback); the system confirms the transaction afterwards with confirm.
     */
    public void call(JCoFunction function, String tid) throws AbapException {
        JCoServerContext ctx = context(tid);
        if (tid != null && tidHandler != null && !tidHandler.checkTID(ctx, tid)) return;
        JCoServerFunctionHandler handler = callHandlerFactory == null ? null : callHandlerFactory.getCallHandler(ctx, function.getName());
        if (handler == null) throw new AbapException("JCO_ERROR_FUNCTION_NOT_FOUND", "No handler for " + function.getName());
        try {
            handler.handleRequest(ctx, function);
            if (tid != null && tidHandler != null) tidHandler.commit(ctx, tid);
        } catch (AbapException | RuntimeException e) {
            if (tid != null && tidHandler != null) tidHandler.rollback(ctx, tid);
            for (JCoServerExceptionListener l : exceptionListeners) l.serverExceptionOccurred(this, name, ctx, e);
            throw e;
        } catch (com.sap.conn.jco.AbapClassException e) {
            throw new AbapException(e.getKey(), e.getMessage());
        }
    }

    /** The system confirms a finished transaction. */
    public void confirm(String tid) {
        if (tidHandler != null) tidHandler.confirmTID(context(tid), tid);
    }

    public static String newTid() { return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(); }
}
