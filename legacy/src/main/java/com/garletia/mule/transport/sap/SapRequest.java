/*
 * Pairs the JCo server context of an inbound call with the SapObject it carries;
 * SapMessageReceiver reads the TID from the context and routes the object.
 */
package com.garletia.mule.transport.sap;

import com.sap.conn.jco.server.JCoServerContext;

public class SapRequest {

  private JCoServerContext serverContext;
  private SapObject        sapObject;

  public SapRequest() {
    this(null, null);
  }

  public SapRequest(JCoServerContext serverContext, SapObject sapObject) {
    setServerContext(serverContext);
    setSapObject(sapObject);
  }

  public JCoServerContext getServerContext() {
    return serverContext;
  }

  public void setServerContext(JCoServerContext serverContext) {
    this.serverContext = serverContext;
  }

  public SapObject getSapObject() {
    return sapObject;
  }

  public void setSapObject(SapObject sapObject) {
    this.sapObject = sapObject;
  }
}
