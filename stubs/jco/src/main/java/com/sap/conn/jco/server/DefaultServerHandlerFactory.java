package com.sap.conn.jco.server;

// Stand-in for SAP JCo's DefaultServerHandlerFactory (library served by no registry): called members only.
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultServerHandlerFactory {
    private DefaultServerHandlerFactory() { }

    /** Handlers by function name, and a generic one for functions without their own. */
    public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory {
        private final Map<String, JCoServerFunctionHandler> handlers = new ConcurrentHashMap<>();
        private volatile JCoServerFunctionHandler genericHandler;

        public void registerHandler(String functionName, JCoServerFunctionHandler handler) { handlers.put(functionName, handler); }

        public void registerGenericHandler(JCoServerFunctionHandler handler) { genericHandler = handler; }

        public void removeHandler(String functionName) { handlers.remove(functionName); }

        public void removeGenericHandler() { genericHandler = null; }

        public JCoServerFunctionHandler getCallHandler(JCoServerContext serverContext, String functionName) {
            JCoServerFunctionHandler handler = handlers.get(functionName);
            return handler != null ? handler : genericHandler;
        }
    }
}
