// Stand-in for com.tordarel.gui.model.ETLComponent (the ETL engine's designer model): a node of the graph with
// its id, type, name and properties, and its numbered input and output ports.
package com.tordarel.gui.model;

import com.tordarel.gui.model.primitive.ExString;

public class ETLComponent extends com.tordarel.gui.model.ElementBase {
  private final ETLGraph graph;
  private final java.util.List<Port> inputPorts = new java.util.ArrayList<>();
  private final java.util.List<Port> outputPorts = new java.util.ArrayList<>();
  private ExString type;
  private ExString name;
  private Object location;

  ETLComponent(ETLGraph graph, String id, String type) {
    this.graph = graph;
    this.type = new ExString(type);
    setPropertyValue("id", id);
  }

  /** A new input port after the used ones. */
  public java.lang.Object getFreeInputPort() { return addPort(inputPorts, true); }
  /** A new output port after the used ones. */
  public java.lang.Object getFreeOutputPort() { return addPort(outputPorts, false); }

  private Port addPort(java.util.List<Port> ports, boolean input) {
    for (Port port : ports) { if (port.getConnector() == null) { return port; } }
    Port port = new Port(this, String.valueOf(ports.size()), input);
    ports.add(port);
    return port;
  }

  /** Port named by number, made if missing (reading a graph file). */
  Port getPort(String number, boolean input) {
    java.util.List<Port> ports = input ? inputPorts : outputPorts;
    int n = Integer.parseInt(number);
    while (ports.size() <= n) { ports.add(new Port(this, String.valueOf(ports.size()), input)); }
    return ports.get(n);
  }

  void removePort(Port port) {
    port.setConnector(null);
    java.util.List<Port> ports = port.isInput() ? inputPorts : outputPorts;
    // only a trailing free port goes, so the numbers of the others stay
    while (!ports.isEmpty() && ports.get(ports.size() - 1).getConnector() == null) { ports.remove(ports.size() - 1); }
  }

  public com.tordarel.gui.model.ETLGraph getGraph() { return graph; }
  public java.util.List<org.aldetec.metadata.DataRecordMetadata> getInMetadata() { return null; }
  public java.util.List<com.tordarel.gui.model.Connector> getInputConnectors() { return connectors(inputPorts); }
  public java.util.List<com.tordarel.gui.model.Port> getInputPorts() { return inputPorts; }
  public com.tordarel.gui.model.primitive.ExString getName() { return name; }
  public java.util.List<org.aldetec.metadata.DataRecordMetadata> getOutMetadata() { return null; }
  public java.util.List<com.tordarel.gui.model.Connector> getOutputConnectors() { return connectors(outputPorts); }
  public java.util.List<com.tordarel.gui.model.Port> getOutputPorts() { return outputPorts; }
  public com.tordarel.gui.model.primitive.ExString getType() { return type; }
  Object getLocation() { return location; }
  public java.lang.Object setLocation(org.eclipse.draw2d.geometry.Point location) { this.location = location; return null; }
  public java.lang.Object setName(com.tordarel.gui.model.primitive.ExString name) { this.name = name; return null; }

  private static java.util.List<Connector> connectors(java.util.List<Port> ports) {
    java.util.List<Connector> result = new java.util.ArrayList<>();
    for (Port port : ports) { if (port.getConnector() != null) { result.add(port.getConnector()); } }
    return result;
  }

  @Override
  public String toString() { return String.valueOf(name); }
}
