// Stand-in for com.tordarel.gui.model.ETLGraph (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ETLGraph extends com.tordarel.gui.model.ElementBase {
  private final java.util.List<ETLComponent> components = new java.util.ArrayList<>();
  private final java.util.List<Connection> connections = new java.util.ArrayList<>();
  private final java.util.List<GraphDictEntry> dictionary = new java.util.ArrayList<>();
  private final java.util.List<LookupTable> lookupTables = new java.util.ArrayList<>();
  private final java.util.List<GraphMetadata> metadata = new java.util.ArrayList<>();
  public ETLGraph() { }
  public ETLGraph(java.lang.Object p0, com.tordarel.gui.model.ResourceLoader p1) { }
  public static java.lang.String DESCRIPTION_PROPERTY;
  public static java.lang.String NAME_PROPERTY;
  public void addComponent(com.tordarel.gui.model.ETLComponent p0) { components.add(p0); }
  public void addConnection(com.tordarel.gui.model.Connection p0) { connections.add(p0); }
  public void addDictEntry(com.tordarel.gui.model.GraphDictEntry p0) { dictionary.add(p0); }
  public void addLookupTable(com.tordarel.gui.model.LookupTable p0) { lookupTables.add(p0); }
  public void addMetadata(com.tordarel.gui.model.GraphMetadata p0) { metadata.add(p0); }
  public boolean containsElement(com.tordarel.gui.model.GraphMetadata p0, java.lang.String p1) { return false; }
  public com.tordarel.gui.model.ETLComponent createComponent(java.lang.Object p0, java.lang.String p1, boolean p2) throws com.tordarel.gui.model.NoDescriptorFoundException { return null; }
  public com.tordarel.gui.model.ETLComponent createComponent(java.lang.String p0) throws com.tordarel.gui.model.NoDescriptorFoundException { return null; }
  public java.lang.Object createComponentId(java.lang.String p0, java.lang.String p1) { return null; }
  public com.tordarel.gui.model.Connector createConnector() { return null; }
  public com.tordarel.gui.model.GraphDictEntry createDictEntry() { GraphDictEntry entry = new GraphDictEntry(); dictionary.add(entry); return entry; }
  public static java.lang.Object createGraphIdentifier() { return null; }
  public com.tordarel.gui.model.LookupTable createLookupTable(java.lang.Object p0, java.util.Properties p1, boolean p2) { return null; }
  public java.lang.Object deleteMetadataFromEdges(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public com.tordarel.gui.model.ETLComponent getComponent(java.lang.String p0) { for (ETLComponent c : components) { if (p0 != null && p0.equals(c.getPropertyValue("id"))) { return c; } } return null; }
  public java.util.List<com.tordarel.gui.model.ETLComponent> getComponents() { return components; }
  public java.util.List<com.tordarel.gui.model.Connection> getConnections() { return connections; }
  public java.util.List<com.tordarel.gui.model.GraphDictEntry> getDictionary() { return dictionary; }
  public java.util.List<com.tordarel.gui.model.LookupTable> getLookupTables() { return lookupTables; }
  public java.util.List<com.tordarel.gui.model.GraphMetadata> getMetadata() { return metadata; }
  public com.tordarel.gui.model.GraphMetadata getMetadata(java.lang.String id) { for (GraphMetadata m : metadata) { if (id != null && id.equals(m.getId())) { return m; } } return null; }
  public org.aldetec.graph.TransformationGraph getTransformationGraphForCompiler() { return null; }
  public java.lang.Object getUniqueId(java.lang.String p0) { return null; }
  public java.lang.Object removeElement(com.tordarel.gui.model.Connector p0) { return null; }
  public void removeElement(com.tordarel.gui.model.GraphMetadata p0) { metadata.remove(p0); }
}
