package com.sap.conn.jco;

// Stand-in for SAP JCo's JCo (trace settings) (library served by no registry): called members only.
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JCo {
    private static final List<JCoTraceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile int traceLevel;

    private JCo() { }

    /**
     * Ignores path; JCo writes trace files to it.
     */
    public static void setTrace(int level, String path) { traceLevel = level; }

    public static void addTraceListener(JCoTraceListener listener) { LISTENERS.add(listener); }

    public static void removeTraceListener(JCoTraceListener listener) { LISTENERS.remove(listener); }

    /** Hands a trace line to the listeners when tracing is on. */
    public static void trace(int level, String message) {
        if (level <= traceLevel) {
            for (JCoTraceListener l : LISTENERS) l.trace(level, message);
        }
    }
}
