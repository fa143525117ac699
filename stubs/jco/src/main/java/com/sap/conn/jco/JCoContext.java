package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoContext (library served by no registry): called members only.
/** Stateful calls: between begin and end, calls on a destination run in one session of the SAP system. */
public final class JCoContext {
    private JCoContext() { }

    /**
     * Unlike JCo, not bound to the thread.
     */
    public static void begin(JCoDestination destination) { com.sap.conn.jco.rt.DefaultDestination.beginContext(destination); }

    public static void end(JCoDestination destination) throws JCoException { com.sap.conn.jco.rt.DefaultDestination.endContext(destination); }
}
