// Stand-in for com.tordarel.gui.model.ETLComponent (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ETLComponent extends com.tordarel.gui.model.ElementBase {
  public java.lang.Object getFreeInputPort() { return null; }
  public java.lang.Object getFreeOutputPort() { return null; }
  public com.tordarel.gui.model.ETLGraph getGraph() { return null; }
  public java.util.List<org.aldetec.metadata.DataRecordMetadata> getInMetadata() { return null; }
  public java.util.List<com.tordarel.gui.model.Connector> getInputConnectors() { return null; }
  public java.util.List<com.tordarel.gui.model.Port> getInputPorts() { return null; }
  public com.tordarel.gui.model.primitive.ExString getName() { return null; }
  public java.util.List<org.aldetec.metadata.DataRecordMetadata> getOutMetadata() { return null; }
  public java.util.List<com.tordarel.gui.model.Connector> getOutputConnectors() { return null; }
  public java.util.List<com.tordarel.gui.model.Port> getOutputPorts() { return null; }
  public com.tordarel.gui.model.primitive.ExString getType() { return null; }
  public java.lang.Object setLocation(org.eclipse.draw2d.geometry.Point p0) { return null; }
  public java.lang.Object setName(com.tordarel.gui.model.primitive.ExString p0) { return null; }
}
