// Stand-in for com.tordarel.gui.model.Connector (the ETL engine's designer model): an edge of the graph from a
// source component's output port to a target component's input port, carrying the metadata named by its id.
package com.tordarel.gui.model;

import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;

public class Connector {
  private final ETLGraph graph;
  private final String id;
  private Port outputPort;
  private Port inputPort;
  private ExString metadataId;
  private ExBoolean debug;

  Connector(ETLGraph graph, String id) {
    this.graph = graph;
    this.id = id;
  }

  /** Attaches the edge's start to an output port of the source component. */
  public java.lang.Object attachSource(java.lang.Object port) {
    outputPort = (Port) port;
    outputPort.setConnector(this);
    return null;
  }

  /** Attaches the edge's end to an input port of the target component. */
  public java.lang.Object attachTarget(java.lang.Object port) {
    inputPort = (Port) port;
    inputPort.setConnector(this);
    return null;
  }

  public java.lang.Object detachSource() {
    if (outputPort != null) { outputPort.getComponent().removePort(outputPort); outputPort = null; }
    return null;
  }

  public java.lang.Object detachTarget() {
    if (inputPort != null) { inputPort.getComponent().removePort(inputPort); inputPort = null; }
    return null;
  }

  public java.lang.String getId() { return id; }
  /** The target's port the edge enters. */
  public com.tordarel.gui.model.Port getInputPort() { return inputPort; }
  public com.tordarel.gui.model.GraphMetadata getMetadata() { return metadataId == null ? null : graph.getMetadata(metadataId.getValue()); }
  /** The source's port the edge leaves. */
  public com.tordarel.gui.model.Port getOutputPort() { return outputPort; }
  public com.tordarel.gui.model.ETLComponent getSource() { return outputPort == null ? null : outputPort.getComponent(); }
  public com.tordarel.gui.model.ETLComponent getTarget() { return inputPort == null ? null : inputPort.getComponent(); }
  ExBoolean getDebug() { return debug; }
  ExString getMetadataId() { return metadataId; }
  public java.lang.Object setDebug(com.tordarel.gui.model.primitive.ExBoolean debug) { this.debug = debug; return null; }
  public java.lang.Object setMetadata(com.tordarel.gui.model.GraphMetadata metadata) { this.metadataId = metadata == null ? null : new ExString(metadata.getId()); return null; }
  public java.lang.Object setMetadataId(com.tordarel.gui.model.primitive.ExString metadataId) { this.metadataId = metadataId; return null; }
}
