package com.sap.conn.jco.server;

// Stand-in for SAP JCo's JCoServer (library served by no registry): called members only.
import com.sap.conn.jco.JCoRepository;

public interface JCoServer {
    String getProgramID();
    JCoServerState getState();
    void start();
    void stop();
    void release();
    JCoRepository getRepository();
    JCoServerFunctionHandlerFactory getCallHandlerFactory();
    void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory);
    void setTIDHandler(JCoServerTIDHandler handler);
    void setUnitIDHandler(JCoServerUnitIDHandler handler);
    void addServerErrorListener(JCoServerErrorListener listener);
    void removeServerErrorListener(JCoServerErrorListener listener);
    void addServerExceptionListener(JCoServerExceptionListener listener);
    void removeServerExceptionListener(JCoServerExceptionListener listener);
    void addServerStateChangedListener(JCoServerStateChangedListener listener);
    void removeServerStateChangedListener(JCoServerStateChangedListener listener);
}
