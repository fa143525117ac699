// Stand-in for com.tordarel.gui.model.Connector (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class Connector {
  public java.lang.Object attachSource(java.lang.Object p0) { return null; }
  public java.lang.Object attachTarget(java.lang.Object p0) { return null; }
  public java.lang.Object detachSource() { return null; }
  public java.lang.Object detachTarget() { return null; }
  public java.lang.String getId() { return null; }
  public com.tordarel.gui.model.Port getInputPort() { return null; }
  public com.tordarel.gui.model.GraphMetadata getMetadata() { return null; }
  public com.tordarel.gui.model.Port getOutputPort() { return null; }
  public com.tordarel.gui.model.ETLComponent getSource() { return null; }
  public com.tordarel.gui.model.ETLComponent getTarget() { return null; }
  public java.lang.Object setDebug(com.tordarel.gui.model.primitive.ExBoolean p0) { return null; }
  public java.lang.Object setMetadata(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public java.lang.Object setMetadataId(com.tordarel.gui.model.primitive.ExString p0) { return null; }
}
