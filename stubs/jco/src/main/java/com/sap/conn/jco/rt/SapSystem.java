package com.sap.conn.jco.rt;

// Stand-in for the SAP system a JCo destination or server connects to (no registry serves SAP's libraries): an in-memory
// system, reached by host name, that the test or example starts and fills with function and IDoc metadata.
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.rt.IDocSystem;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.DefaultServer;

/**
 * One SAP system: its function repository (templates with the code it runs for them), the tRFC transactions it
 * has executed (a transaction id is executed once), the IDoc types it knows and the IDocs it received, and the
 * RFC/IDoc servers registered at its gateway under their program ids.
 */
public class SapSystem {
    private static final Map<String, SapSystem> SYSTEMS = new ConcurrentHashMap<>();

    private final String host;
    private final Map<String, FunctionTemplate> functions = new ConcurrentHashMap<>();
    private final Set<String> executedTids = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<IDocDocumentList> receivedIDocs = Collections.synchronizedList(new ArrayList<IDocDocumentList>());
    private final Map<String, DefaultServer> servers = new ConcurrentHashMap<>();
    private final DefaultRepository repository = new DefaultRepository(this);
    private final IDocSystem idocs = new IDocSystem();
    private String user;
    private String password;

    private SapSystem(String host) { this.host = host; }

    /** Starts a system reachable under the host name (jco.client.ashost / jco.server.gwhost). */
    public static SapSystem start(String host) {
        SapSystem system = new SapSystem(host);
        SYSTEMS.put(host, system);
        return system;
    }

    public static void shutdown(String host) { SYSTEMS.remove(host); }

    public static SapSystem lookup(String host) throws JCoException {
        SapSystem system = host == null ? null : SYSTEMS.get(host);
        if (system == null) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                "Connect to SAP gateway failed: partner '" + host + "' not reached");
        }
        return system;
    }

    /** Only this user and password may log on. */
    public SapSystem logon(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    void checkLogon(String user, String password) throws JCoException {
        // With no logon set, any user and password pass. A real SAP system always checks them.
        if (this.user != null && !(this.user.equals(user) && this.password.equals(password))) {
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "JCO_ERROR_LOGON_FAILURE",
                "Name or password is incorrect (repeat logon)");
        }
    }

    public FunctionTemplate define(FunctionTemplate template) {
        functions.put(template.getName(), template);
        return template;
    }

    public Set<String> getFunctionNames() { return functions.keySet(); }

    FunctionTemplate functionTemplate(String name) { return functions.get(name); }

    public DefaultRepository getRepository() { return repository; }

    public IDocSystem getIDocSystem() { return idocs; }

    public String getHost() { return host; }

    String createTid() { return DefaultServer.newTid(); }

    /** A confirmed transaction is forgotten, as SAP deletes its entry. */
    void confirmTid(String tid) { executedTids.remove(tid); }

    /** The transaction ids executed or received and not yet confirmed. */
    public Set<String> getUnconfirmedTids() { return executedTids; }

    /** Runs the function's implementation; with a transaction id, a transaction already executed is not run again. */
    void execute(AbapFunction function, String tid, String queueName) throws JCoException {
        if (tid != null && !executedTids.add(tid)) return;
        FunctionTemplate.Implementation implementation = function.getTemplate().implementation;
        if (implementation == null) {
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "JCO_ERROR_SYSTEM_FAILURE",
                "Function module " + function.getName() + " has no implementation");
        }
        try {
            implementation.run(function);
        } catch (AbapException e) {
            if (tid != null) executedTids.remove(tid);
            throw e;
        }
        calls.add(function.getName());
    }

    /** The functions executed so far, in order. */
    public List<String> getCalls() { return calls; }

    /** Receives IDocs sent to this system; with a transaction id, a transaction already received is not taken twice. */
    public void receive(IDocDocumentList list, String tid) {
        if (tid != null && !executedTids.add(tid)) return;
        receivedIDocs.add(list);
    }

    public List<IDocDocumentList> getReceivedIDocs() { return receivedIDocs; }

    public void register(String programId, DefaultServer server) { servers.put(programId, server); }

    public void unregister(String programId) { servers.remove(programId); }

    /** The registered server of the program id, which the system calls for outbound RFC and IDocs. */
    public DefaultServer server(String programId) throws JCoException {
        DefaultServer server = servers.get(programId);
        if (server == null) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                "Program " + programId + " is not registered");
        }
        return server;
    }

    /** A new function of the system's repository, for a call the system makes to a registered server. */
    public JCoFunction newFunction(String name) throws JCoException {
        FunctionTemplate t = functionTemplate(name);
        if (t == null) throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "NO_FUNCTION_FOUND", "Function " + name + " not found");
        return t.getFunction();
    }

}
