// Stand-in for org.mule.tooling.model.messageflow.PatternNode (the IDE that hosts the data-mapping editor): a node of a
// message flow: its element type (the schema URI of its element), its name and its properties; observers are told of
// changes. A node is a message-flow node.
package org.mule.tooling.model.messageflow;

public class PatternNode extends java.util.Observable implements IMessageFlowNode {
  private final String type;
  private String name;
  private PropertyCollection properties;

  public PatternNode(String type) { this.type = type; }

  public java.lang.String getName() { return name; }
  public org.mule.tooling.model.messageflow.PropertyCollection getProperties() { return properties; }
  /** The element type: the schema URI of the node's element. */
  public java.lang.String getType() { return type; }
  public java.lang.Object setName(java.lang.String name) { this.name = name; changed(); return null; }
  public java.lang.Object setProperties(org.mule.tooling.model.messageflow.PropertyCollection properties) { this.properties = properties; changed(); return null; }

  private void changed() {
    setChanged();
    notifyObservers();
  }
}
