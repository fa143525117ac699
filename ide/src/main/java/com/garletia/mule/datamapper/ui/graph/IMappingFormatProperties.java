/*
 * Holds a format's settings: the datasource path, the character-set property name, added
 * IMetadataAssociation mappings and a data source definition. It also builds a tree mapping
 * definition from a ServerDefinition, a list of associations and a metadata accessor.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.List;

import org.mule.tooling.core.runtime.server.ServerDefinition;

public interface IMappingFormatProperties {

  void buildTreeMappingDefinition(ServerDefinition definition, List<IMetadataAssociation> associations, IMetadataAccessor<?> container);

  public String getDatasource();

  public void setDatasource(String filePath);

  String getCharacterSetPropertyName();

  public void addMapping(IMetadataAssociation mapping);

  public IMappingFormat getMappingFormat();

  public IMetadataDataSourceDefinition getDataSourceDefinition();

  public void initDefaults();

}
