// Stand-in for com.tordarel.gui.model.ETLGraph (the ETL engine's designer model): a graph of components joined by
// connectors (edges), with its metadata, dictionary, lookup tables and properties; read and written as a .grf
// file by ETLGraphBuilder and GraphModelProvider.
package com.tordarel.gui.model;

public class ETLGraph extends com.tordarel.gui.model.ElementBase {
  private final java.util.List<ETLComponent> components = new java.util.ArrayList<>();
  private final java.util.List<Connection> connections = new java.util.ArrayList<>();
  private final java.util.List<Connector> connectors = new java.util.ArrayList<>();
  private final java.util.List<GraphDictEntry> dictionary = new java.util.ArrayList<>();
  private final java.util.List<LookupTable> lookupTables = new java.util.ArrayList<>();
  private final java.util.List<GraphMetadata> metadata = new java.util.ArrayList<>();
  private Object id;
  public ETLGraph() { }
  public ETLGraph(java.lang.Object id, com.tordarel.gui.model.ResourceLoader p1) { this.id = id; }
  public static java.lang.String DESCRIPTION_PROPERTY = "description";
  public static java.lang.String NAME_PROPERTY = "name";
  public void addComponent(com.tordarel.gui.model.ETLComponent component) { if (!components.contains(component)) { components.add(component); } }
  public void addConnection(com.tordarel.gui.model.Connection connection) { connections.add(connection); }
  public void addDictEntry(com.tordarel.gui.model.GraphDictEntry entry) { dictionary.add(entry); }
  public void addLookupTable(com.tordarel.gui.model.LookupTable table) { lookupTables.add(table); }
  public void addMetadata(com.tordarel.gui.model.GraphMetadata m) { metadata.add(m); }
  /** Whether the graph holds metadata whose given property (its "id") equals that of the given one. */
  public boolean containsElement(com.tordarel.gui.model.GraphMetadata element, java.lang.String property) {
    for (GraphMetadata m : metadata) {
      Object value = "id".equals(property) ? m.getId() : m.getPropertyValue(property);
      Object other = "id".equals(property) ? element.getId() : element.getPropertyValue(property);
      if (m == element || (value != null && value.equals(other))) { return true; }
    }
    return false;
  }
  /** A component of the given type; the flag says whether it joins the graph now or when added later. */
  public com.tordarel.gui.model.ETLComponent createComponent(java.lang.Object id, java.lang.String type, boolean add) throws com.tordarel.gui.model.NoDescriptorFoundException {
    ETLComponent component = new ETLComponent(this, String.valueOf(id), type);
    if (add) { components.add(component); }
    return component;
  }
  public com.tordarel.gui.model.ETLComponent createComponent(java.lang.String type) throws com.tordarel.gui.model.NoDescriptorFoundException {
    return createComponent(createComponentId(type, type), type, true);
  }
  /** An id made of the name's letters and digits, numbered when another component has it. */
  public java.lang.Object createComponentId(java.lang.String type, java.lang.String name) {
    String base = (name == null ? type : name).toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9]+", "_").replaceAll("^_|_$", "");
    if (base.isEmpty()) { base = type; }
    return getUniqueId(base);
  }
  public com.tordarel.gui.model.Connector createConnector() {
    Connector connector = new Connector(this, (String) getUniqueId("Edge"));
    connectors.add(connector);
    return connector;
  }
  Connector createConnector(String id) {
    Connector connector = new Connector(this, id);
    connectors.add(connector);
    return connector;
  }
  public com.tordarel.gui.model.GraphDictEntry createDictEntry() { GraphDictEntry entry = new GraphDictEntry(); dictionary.add(entry); return entry; }
  public static java.lang.Object createGraphIdentifier() { return "graph" + java.util.UUID.randomUUID(); }
  /** A lookup table with the given id and properties (its type among them); the flag says whether it joins the graph now. */
  public com.tordarel.gui.model.LookupTable createLookupTable(java.lang.Object id, java.util.Properties properties, boolean add) {
    LookupTable table = new LookupTable();
    table.setPropertyValue("id", String.valueOf(id));
    for (String key : properties.stringPropertyNames()) { table.setPropertyValue(key, properties.getProperty(key)); }
    if (add) { lookupTables.add(table); }
    return table;
  }
  /** Edges carrying the metadata lose it. */
  public java.lang.Object deleteMetadataFromEdges(com.tordarel.gui.model.GraphMetadata m) {
    for (Connector c : connectors) { if (c.getMetadataId() != null && c.getMetadataId().getValue().equals(m.getId())) { c.setMetadataId(null); } }
    return null;
  }
  public com.tordarel.gui.model.ETLComponent getComponent(java.lang.String id) { for (ETLComponent c : components) { if (id != null && id.equals(c.getPropertyValue("id"))) { return c; } } return null; }
  public java.util.List<com.tordarel.gui.model.ETLComponent> getComponents() { return components; }
  public java.util.List<com.tordarel.gui.model.Connection> getConnections() { return connections; }
  java.util.List<Connector> getConnectors() { return connectors; }
  public java.util.List<com.tordarel.gui.model.GraphDictEntry> getDictionary() { return dictionary; }
  Object getId() { return id; }
  public java.util.List<com.tordarel.gui.model.LookupTable> getLookupTables() { return lookupTables; }
  public java.util.List<com.tordarel.gui.model.GraphMetadata> getMetadata() { return metadata; }
  public com.tordarel.gui.model.GraphMetadata getMetadata(java.lang.String id) { for (GraphMetadata m : metadata) { if (id != null && id.equals(m.getId())) { return m; } } return null; }
  public org.aldetec.graph.TransformationGraph getTransformationGraphForCompiler() { return null; }
  /** The name itself when no component, edge or metadata has it as id, else the name numbered from 1. */
  public java.lang.Object getUniqueId(java.lang.String name) {
    java.util.Set<String> used = new java.util.HashSet<>();
    for (ETLComponent c : components) { used.add(String.valueOf(c.getPropertyValue("id"))); }
    for (Connector c : connectors) { used.add(c.getId()); }
    for (GraphMetadata m : metadata) { used.add(m.getId()); }
    for (LookupTable t : lookupTables) { used.add(t.getId()); }
    String id = name;
    for (int i = 1; used.contains(id); i++) { id = name + i; }
    return id;
  }
  public java.lang.Object removeElement(com.tordarel.gui.model.Connector connector) { connectors.remove(connector); return null; }
  public void removeElement(com.tordarel.gui.model.GraphMetadata m) { metadata.remove(m); }
}
