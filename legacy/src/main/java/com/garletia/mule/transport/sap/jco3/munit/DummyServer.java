package com.garletia.mule.transport.sap.jco3.munit;

import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.SapJcoServer;
import com.garletia.mule.transport.sap.jco3.SapJcoServerHandler;
import com.garletia.mule.transport.sap.jco3.SapJcoServerTIdHandler;
import com.garletia.mule.transport.sap.jco3.SapJcoServerUnitIDHandler;
import com.sap.conn.jco.JCoException;

import java.util.Properties;

public class DummyServer extends SapJcoServer {

  public DummyServer() {}

  @Override
  public void start() throws Exception {}

  @Override
  public void stop() throws Exception {}

  @Override
  public void dispose() {

  }

  /**
   * Every argument is ignored, so the client, handlers and properties are never stored or used.
   */
  @Override
  public void initialise(SapJcoClient client, Properties endpointProperties, Properties serverProperties,
                         SapJcoServerHandler handler, SapJcoServerTIdHandler tIdHandler,
                         SapJcoServerUnitIDHandler unitIdHandler, SapType type, SapType rfcType) throws JCoException {
  }
}
