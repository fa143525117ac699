// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata;

public class LookupTablesAccessor {
  public LookupTablesAccessor() { }
  public LookupTablesAccessor(com.garletia.mule.datamapper.ui.graph.IDataMapperFlow p0) { }
  public java.util.List<com.garletia.mule.datamapper.ui.graph.ILookupTable> getLookups() { return null; }
}
