// Stand-in for com.tordarel.gui.model.ETLGraph (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ETLGraph extends com.tordarel.gui.model.ElementBase {
  public ETLGraph() { }
  public ETLGraph(java.lang.Object p0, com.tordarel.gui.model.ResourceLoader p1) { }
  public static java.lang.String DESCRIPTION_PROPERTY;
  public static java.lang.String NAME_PROPERTY;
  public java.lang.Object addComponent(com.tordarel.gui.model.ETLComponent p0) { return null; }
  public java.lang.Object addConnection(com.tordarel.gui.model.Connection p0) { return null; }
  public java.lang.Object addDictEntry(com.tordarel.gui.model.GraphDictEntry p0) { return null; }
  public java.lang.Object addLookupTable(com.tordarel.gui.model.LookupTable p0) { return null; }
  public java.lang.Object addMetadata(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public boolean containsElement(com.tordarel.gui.model.GraphMetadata p0, java.lang.String p1) { return false; }
  public com.tordarel.gui.model.ETLComponent createComponent(java.lang.Object p0, java.lang.String p1, boolean p2) throws com.tordarel.gui.model.NoDescriptorFoundException { return null; }
  public com.tordarel.gui.model.ETLComponent createComponent(java.lang.String p0) throws com.tordarel.gui.model.NoDescriptorFoundException { return null; }
  public java.lang.Object createComponentId(java.lang.String p0, java.lang.String p1) { return null; }
  public com.tordarel.gui.model.Connector createConnector() { return null; }
  public com.tordarel.gui.model.GraphDictEntry createDictEntry() { return null; }
  public static java.lang.Object createGraphIdentifier() { return null; }
  public com.tordarel.gui.model.LookupTable createLookupTable(java.lang.Object p0, java.util.Properties p1, boolean p2) { return null; }
  public java.lang.Object deleteMetadataFromEdges(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public com.tordarel.gui.model.ETLComponent getComponent(java.lang.String p0) { return null; }
  public java.util.List<com.tordarel.gui.model.ETLComponent> getComponents() { return null; }
  public java.util.List<com.tordarel.gui.model.Connection> getConnections() { return null; }
  public java.util.List<com.tordarel.gui.model.GraphDictEntry> getDictionary() { return null; }
  public java.util.List<com.tordarel.gui.model.LookupTable> getLookupTables() { return null; }
  public java.util.List<com.tordarel.gui.model.GraphMetadata> getMetadata() { return null; }
  public com.tordarel.gui.model.GraphMetadata getMetadata(java.lang.String id) { return null; }
  public org.aldetec.graph.TransformationGraph getTransformationGraphForCompiler() { return null; }
  public java.lang.Object getUniqueId(java.lang.String p0) { return null; }
  public java.lang.Object removeElement(com.tordarel.gui.model.Connector p0) { return null; }
  public java.lang.Object removeElement(com.tordarel.gui.model.GraphMetadata p0) { return null; }
}
